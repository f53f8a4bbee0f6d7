/*
 * Keeps a physics body list built from a binary level layout and turns it into an interactive
 * screen. loadLevel parses bodies into objectList, clearObjectRefsAll sorts marker bodies by id
 * into role fields and id-ordered arrays, and loadMaterials or loadTextures attach textures by
 * name through the parallel materials and materialNames tables. Layout helpers then rearrange the
 * list: loadTextures bakes item labels into textures and numbers the front bodies, arrangeRows
 * lays out a paged grid of numbered entries, and prepareLinks, buildGroups and linkObjects swap
 * marked bodies for fresh copies. update steps the simulation, freezes bodies that stay slow and
 * eases the vertical scroll toward the selected body, while projectAll and drawSelection map world
 * positions to pixels through worldScale, originX and originY. Positions, sizes, scales and
 * texture coordinates are handled as 16.16 fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelView {
    /**
     * Body under the cursor; drawSelection draws at its position, moveSelection and selectNext
     * change it, and update scrolls toward it while scrolling is active.
     */
    Body selected;
    /**
     * Index into objectList.bodies that selectNext starts from; selectFirst sets -1 when nothing
     * qualifies, and moveSelection changes selected without updating it.
     */
    int selectedIndex;
    /**
     * Scratch space for findNearest, one slot per probed direction; being static, it is shared by
     * every LevelView.
     */
    private static Body[] neighborBuffer;
    /**
     * Upper clamp for the scroll target, set to 10<<16 by loadTextures.
     */
    int scrollMax;
    /**
     * Lower clamp for the scroll target; equals scrollMax unless more than five screens are
     * visible, in which case loadTextures makes it negative.
     */
    int scrollMin;
    /**
     * Turned on only by loadTextures for screen id 200 and off by resetState; while on, update
     * animates originY.
     */
    private boolean scrollActive;
    /**
     * Value originY is eased toward; recomputed from selected on every update while scrolling is
     * active.
     */
    private int scrollTarget;
    /**
     * Horizontal pixel offset in 16.16, added after world scaling; resetState sets it to half the
     * screen width so world x 0 lands at the screen center.
     */
    private int originX;
    /**
     * Vertical pixel offset in 16.16, measured upward from the bottom edge before the y flip;
     * update moves it to scroll.
     */
    int originY;
    /**
     * Cursor images loaded lazily by loadCursors: the plain cursor, a two-frame aim strip and, in
     * edit mode only, a pressed image.
     */
    Image cursorImage;
    Image cursorAimImage;
    private Image cursorPressImage;
    /**
     * One copy of the first body of each group in objectGroups, built and added to objectList by
     * linkObjects; containsObject tests membership by identity.
     */
    Body[] visibleObjects;
    /**
     * Groups from buildGroups: at most four, each an array of three bodies with consecutive link
     * ids, unfilled slots left null.
     */
    Body[][] objectGroups;
    /**
     * Count from attribute 109 of the layout; when nonzero it overrides the computed objectCount.
     */
    private int fixedCount;
    /**
     * Up to three bodies with zero inverse mass, other than specialObject, chosen in list order by
     * loadLevel; their flag 256 is cleared so the cursor never lands on them.
     */
    Body[] startObjects;
    /**
     * Converts raw layout units to world units: 8192/65536 is one eighth, so a raw width of 800
     * becomes 100.
     */
    private static int unitScale = 8192;
    Body mainObject;
    /**
     * Body carrying attribute 107 with a positive value, and that value; a later such body in the
     * layout replaces an earlier one, and it is never taken as a start object.
     */
    Body specialObject;
    int specialValue;
    Body menuObject;
    private Body fallbackObject;
    Body[] rowObjects;
    private Body rowTemplate;
    Body[] slotObjects;
    private Body rowBase;
    Body[] frontObjects;
    private Body[] backObjects;
    Body[] columnObjects;
    Body edgeObject;
    int processedCount;
    Body sideObject;
    private Body alternateObject;
    Body edgeObject2;
    Body markerObject;
    Body[] headObjects;
    Body[] tailObjects;
    Body[] headCopies;
    Body firstObject;
    Body markerObject2;
    Body[] neckObjects;
    Body[] tailCopies;
    Body[] neckCopies;
    /**
     * Count derived at the end of loadLevel from the layout, or taken from fixedCount.
     */
    int objectCount;
    /**
     * Used entries of materials and materialNames, which hold eight slots each; reset clears it,
     * resetState does not.
     */
    private int materialCount;
    /**
     * Number of filled entries in startObjects, from 0 to 3.
     */
    int startCount;
    /**
     * Body the screen should highlight first: the entry matching the last visited id in
     * loadTextures, or the next entry to play in arrangeRows.
     */
    Body focusObject;
    // A layout holding this marker (id 8) has its item labels drawn as text over the bodies.
    Body labelMarker;
    /**
     * When set, update puts slow bodies to rest; set by loadTextures, prepareLinks and markDirty
     * and cleared by resetState.
     */
    private boolean dirty;
    boolean dragEnabled = false;
    private int zoomScale;
    int groundY = 447000;
    /**
     * Textures indexed by Body.materialIndex; materialNames holds the name at the same index so
     * later lookups reuse an entry instead of loading it again.
     */
    private Texture[] materials;
    private String[] materialNames;
    /**
     * Physics body list that every method here reads or edits; its bodies array is valid up to
     * bodyCount.
     */
    ObjectList objectList;

    static {
        // Four slots: left, right, below and above.
        neighborBuffer = new Body[4];
        new Vec2();
        new Vec2();
    }

    /**
     * Creates the body list from the vector (0, -10<<16) and 30, the same vector resetState later
     * writes into objectList.gravity, then reset allocates the material tables.
     */
    public LevelView() {
        zoomScale = 65536;
        Vec2 origin = new Vec2();
        origin.x = 0;
        origin.y = -10 << 16;
        objectList = new ObjectList(origin, 30);
        reset();
    }

    /**
     * Full reset: besides resetState it drops every loaded material, so textures must be loaded
     * again before anything is drawn.
     */
    final void reset() {
        resetState();
        materials = new Texture[8];
        materialNames = new String[8];
        materialCount = 0;
    }

    /**
     * Empties the body list and role references but keeps the material tables, so a reloaded
     * layout can reuse textures already registered by name.
     */
    final void resetState() {
        objectList.reset();
        objectList.gravity.x = 0;
        objectList.gravity.y = -10 << 16;
        originX = 0;
        originY = 0;
        // Example: a 240-pixel-wide screen gives 120<<16, so world x 0 maps to pixel column 120.
        originX = GameScreen2.screenWidth >> 1 << 16;
        // The >>16 <<16 pair drops the fraction, keeping a whole-pixel offset; with rowScale 65536
        // this is 20<<16.
        originY = 20 * GameScreen2.rowScale >> 16 << 16;
        dirty = false;
        scrollActive = false;
        // Role fields are cleared so none keeps pointing at a body that objectList.reset has just
        // removed.
        clearObjectRefs();
        specialObject = null;
        specialValue = 0;
    }

    private void clearObjectRefs() {
        mainObject = null;
        firstObject = null;
        menuObject = null;
        frontObjects = null;
        backObjects = null;
        rowBase = null;
        rowTemplate = null;
        slotObjects = null;
        rowObjects = null;
        sideObject = null;
        columnObjects = null;
        headObjects = null;
        neckObjects = null;
        tailObjects = null;
        tailCopies = null;
        markerObject = null;
        markerObject2 = null;
        headCopies = null;
        neckCopies = null;
        alternateObject = null;
        fallbackObject = null;
        edgeObject = null;
        edgeObject2 = null;
        focusObject = null;
        labelMarker = null;
    }

    /**
     * Replaces each body group with one fresh copy of its first member: all copies are added
     * before members are removed, and every member of every group leaves objectList. Does nothing
     * until buildGroups has produced groups.
     */
    final void linkObjects() {
        if (objectGroups == null) {
            return;
        }
        visibleObjects = new Body[objectGroups.length];
        for (int g = 0; g < visibleObjects.length; g++) {
            visibleObjects[g] = new Body();
            visibleObjects[g].copyFrom(objectGroups[g][0]);
            objectList.addBody(visibleObjects[g]);
        }
        for (int g = 0; g < objectGroups.length; g++) {
            for (int i = 0; i < objectGroups[g].length; i++) {
                objectList.removeBody(objectGroups[g][i]);
            }
        }
        // On a portrait or square screen the first start object is widened to the screen width
        // plus four pixels, converted to world units by cameraScale; this needs loadLevel to have
        // found at least one start object.
        if (GameScreen2.screenWidth <= GameScreen2.screenHeight) {
            startObjects[0].size.x = (int)((long)(GameScreen2.screenWidth + 4) * GameScreen2.cameraScale);
        }
    }

    /**
     * Needs frontObjects and backObjects from clearObjectRefsAll and the visibility row of level.
     * Front bodies get material slots by distinct texture name, are matched in reverse order to
     * the visible entries, then labelled and numbered with item ids; unused front, back and column
     * bodies are dropped and the textures built here are appended to materials under the names
     * mtex0, mtex1 and so on, matching the textureName each labelled body receives.
     */
    final void loadTextures(GameScreen level, boolean editMode) {
        if (frontObjects == null || backObjects == null) return;
        dirty = true;
        String[] texNames = new String[8];
        processedCount = 0;
        int texCount = 0;
        // give every distinct texture name of the front objects its own slot
        for (int i = 0; i < frontObjects.length; i++) {
            int matIdx = -1;
            for (int j = 0; j < texCount; j++) {
                if (frontObjects[i].textureName.equals(texNames[j])) {
                    matIdx = j;
                    break;
                }
            }
            if (matIdx >= 0) {
                frontObjects[i].materialIndex = matIdx;
            } else {
                // texNames has eight entries, so the front objects may use at most eight distinct
                // texture names.
                texNames[texCount] = frontObjects[i].textureName;
                frontObjects[i].materialIndex = texCount;
                texCount++;
            }
        }
        Image[] images = new Image[texCount];
        Texture[] textures = new Texture[texCount];
        // Scroll range from the number of visible screens: scrollMax is 10<<16, and scrollMin
        // equals it unless more than five are visible.
        int screensPerPage = GameScreen.instance.visibleCount;
        scrollMax = 10 << 16;
        scrollMin = scrollMax;
        if (screensPerPage > 5) {
            // Example: seven visible screens and worldScale 65536 give -(2<<16)*10, that is
            // -20<<16.
            scrollMin = -(int)((long)((screensPerPage - 5 << 16) * 10) * GameScreen2.worldScale >> 16);
        }
        // Entries with a nonzero value in this row are shown; the loop below pairs each one with
        // the next front object.
        short[] visible = level.visibilityMap[level.itemIndex];
        int objIdx = 0;
        // Every textured body is first pointed at mtex0; labelled front bodies get their own mtexN
        // name further down.
        for (int i = 0; i < objectList.bodyCount; i++) {
            if (objectList.bodies[i].textureName != null) {
                objectList.bodies[i].textureName = "mtex0";
            }
        }
        // Outside edit mode a single texture m0 serves every entry and texCount is forced to 1, so
        // only slot 0 is registered at the end; if Texture.load fails, a tinted image of m0 is
        // kept instead.
        if (!editMode) {
            texCount = 1;
            images = new Image[1];
            textures = new Texture[1];
            Texture tex = new Texture();
            if (tex.load("m0")) {
                textures[0] = tex;
            } else {
                tex = null;
            }
            if (tex == null) {
                images[0] = GameScreen2.tintImage(GameScreen2.loadImage("m0"), 65535);
            }
        }
        // Walks the row from its last entry to its first, so front objects are used in reverse
        // entry order. Example: visible {1, 0, 1} gives entry 2 to frontObjects[0] and entry 0 to
        // frontObjects[1]. The number of nonzero entries must not exceed frontObjects.length.
        for (int k = visible.length - 1; k >= 0; k--) {
            if (visible[k] == 0) continue;
            Body obj = frontObjects[objIdx];
            processedCount++;
            if (editMode) {
                Texture tex = null;
                Image img = null;
                Graphics g = null;
                int w = 0;
                int h = 0;
                // Textures are cached per material slot and loaded by name on first use; when
                // loading fails the slot falls back to a tinted image, whose size then supplies w
                // and h.
                tex = textures[obj.materialIndex];
                if (tex == null) {
                    tex = new Texture();
                    if (tex.load(texNames[obj.materialIndex])) {
                        textures[obj.materialIndex] = tex;
                    } else {
                        tex = null;
                    }
                }
                if (tex != null) {
                    w = tex.width;
                    h = tex.height;
                }
                if (tex == null) {
                    img = images[obj.materialIndex];
                    if (img == null) {
                        img = GameScreen2.tintImage(GameScreen2.loadImage(texNames[obj.materialIndex]), 65535);
                        images[obj.materialIndex] = img;
                    }
                    w = img.getWidth();
                    h = img.getHeight();
                    g = img.getGraphics();
                }
                // uv holds texture coordinates as 16.16 fractions; the label rectangle spans uv[0]
                // to uv[2] across and uv[5] to uv[1] down. Example: uv[0] 0, uv[2] 32768 and a
                // 128-pixel-wide texture give x0 0, x1 64 and cw 64.
                if (obj.uv != null) {
                    int x0 = obj.uv[0] * w >> 16;
                    int x1 = obj.uv[2] * w >> 16;
                    int y0 = obj.uv[5] * h >> 16;
                    int y1 = obj.uv[1] * h >> 16;
                    int cw = x1 - x0;
                    int ch = y1 - y0;
                    // With a palette texture the label is drawn on a scratch image filled with
                    // 65535, and its pixels are then turned into palette indices written into
                    // alphaData at (x0, y0).
                    if (tex != null) {
                        img = Image.createImage(cw, ch);
                        g = img.getGraphics();
                        g.setClip(0, 0, cw, ch);
                        g.setColor(65535);
                        g.fillRect(0, 0, cw, ch);
                        // Anchor 3 is Graphics.HCENTER | VCENTER, so the text is centered on
                        // (cw/2, ch/2).
                        ImageUtils.drawClippedText(g, GameScreen.font, level.itemLabels[k], 0, 0,
                                cw, ch, false, cw >> 1, ch >> 1, 3);
                        int[] pixels = null;
                        // Any exception during the pixel read or the mapping is swallowed, and the
                        // loop goes on with the next entry.
                        try {
                            pixels = ImageUtils.getPixelsTransformed(img, 0, 0, cw, ch, 0, true);
                            int transparentColor = 65535;
                            int imgW = cw, imgH = ch;
                            int srcX = x0, srcY = y0;
                            int[] srcPixels = pixels;
                            Texture targetTex = tex;
                            if (targetTex.framePixels != null && targetTex.alphaData != null) {
                                // Palette indices are stored as bytes, so the palette is capped at
                                // 127 entries and availableSlots is what remains. With no slot
                                // left and no colors added earlier (cursor 0), this label is
                                // skipped.
                                int availableSlots = 127 - targetTex.frameCount;
                                if (availableSlots < 0) availableSlots = 0;
                                if (availableSlots != 0 || targetTex.cursor != 0) {
                                    int[] newColors = null;
                                    if (availableSlots > 0) {
                                        newColors = new int[availableSlots];
                                    }
                                    int newColorCount = 0;
                                    int pixelCount = imgW * imgH;
                                    int MAX_TEMP = 128;
                                    int[] tempColors = new int[MAX_TEMP];
                                    int[] tempCounts = new int[MAX_TEMP];
                                    int[] tempIndices = new int[MAX_TEMP];
                                    int existingColors = targetTex.frameCount;
                                    // cursor 0 means no label has added colors yet, so this
                                    // label's colors are gathered and appended.
                                    if (targetTex.cursor == 0) {
                                        for (int i = 0; i < MAX_TEMP; i++) { tempCounts[i] = 0; tempIndices[i] = i; }
                                        // count how often each non-background color occurs
                                        for (int i = 0; i < pixelCount; i++) {
                                            int c = srcPixels[i] & 0xFFFFFF;
                                            // Pixels within distance 16 of the fill color count as
                                            // background; the scan stops once 128 distinct colors
                                            // have been seen.
                                            if (ImageUtils.colorDistance(c, transparentColor) > 16) {
                                                int idx = -1;
                                                for (int j = 0; j < newColorCount; j++) {
                                                    if (c == tempColors[j]) { idx = j; break; }
                                                }
                                                if (idx >= 0) { tempCounts[idx]++; }
                                                else if (newColorCount < MAX_TEMP) {
                                                    tempColors[newColorCount] = c;
                                                    tempCounts[newColorCount]++;
                                                    newColorCount++;
                                                }
                                                else { break; }
                                            }
                                        }
                                        if (newColorCount > availableSlots) {
                                            // keep only the most frequent colors that still fit into the palette
                                            int[] selectedCounts = new int[MAX_TEMP];
                                            int[] selectedIndices = new int[MAX_TEMP];
                                            int selectedCount = 0;
                                            selectedCounts[0] = tempCounts[0];
                                            selectedIndices[0] = tempIndices[0];
                                            selectedCount = 1;
                                            // Insertion sort by count, largest first, keeping each
                                            // count with its color index. Example: counts {5, 9,
                                            // 2} with two free slots sort to 9, 5, 2, and the
                                            // colors counted 9 and 5 are kept.
                                            for (int i = 1; i < newColorCount; i++) {
                                                int c = tempCounts[i], idx = tempIndices[i];
                                                if (c > selectedCounts[0]) {
                                                    if (selectedCount < MAX_TEMP) selectedCount++;
                                                    for (int j = selectedCount - 1; j > 0; j--) {
                                                        selectedCounts[j] = selectedCounts[j-1];
                                                        selectedIndices[j] = selectedIndices[j-1];
                                                    }
                                                    selectedCounts[0] = c; selectedIndices[0] = idx;
                                                } else if (c <= selectedCounts[0]) {
                                                    int pos = -1;
                                                    for (int j = 1; j < selectedCount; j++) {
                                                        if (c > selectedCounts[j]) { pos = j; break; }
                                                    }
                                                    if (pos >= 0) {
                                                        if (selectedCount < MAX_TEMP) selectedCount++;
                                                        for (int j = selectedCount - 1; j > pos; j--) {
                                                            selectedCounts[j] = selectedCounts[j-1];
                                                            selectedIndices[j] = selectedIndices[j-1];
                                                        }
                                                        selectedCounts[pos] = c; selectedIndices[pos] = idx;
                                                    } else if (selectedCount < MAX_TEMP) {
                                                        selectedCounts[selectedCount] = c;
                                                        selectedIndices[selectedCount] = idx;
                                                        selectedCount++;
                                                    }
                                                }
                                            }
                                            newColorCount = availableSlots;
                                            for (int i = 0; i < newColorCount; i++) {
                                                newColors[i] = tempColors[selectedIndices[i]];
                                            }
                                        } else {
                                            for (int i = 0; i < newColorCount; i++) newColors[i] = tempColors[i];
                                        }
                                        // The palette becomes the old colors followed by the new
                                        // ones, all made opaque by setting the top byte, and
                                        // cursor records where the new colors start.
                                        targetTex.frameCount = existingColors + newColorCount;
                                        int[] combinedColors = new int[targetTex.frameCount];
                                        for (int i = 0; i < existingColors; i++) combinedColors[i] = targetTex.framePixels[i];
                                        for (int i = existingColors; i < targetTex.frameCount; i++) combinedColors[i] = newColors[i - existingColors];
                                        targetTex.framePixels = combinedColors;
                                        for (int i = 0; i < targetTex.framePixels.length; i++) targetTex.framePixels[i] |= 0xFF000000;
                                        targetTex.cursor = existingColors;
                                    }
                                    // Start of the label rectangle in alphaData, which is stored
                                    // row by row with width entries per row; each image row
                                    // advances by width.
                                    int alphaIdx = srcY * targetTex.width + srcX;
                                    // Reached only when existingColors is 0, since cursor was just
                                    // set to existingColors. Pixels are matched exactly against
                                    // the new colors; pixels that match nothing keep their
                                    // previous alphaData value.
                                    if (targetTex.cursor == 0) {
                                        for (int y = 0; y < imgH; y++) {
                                            for (int x = 0; x < imgW; x++) {
                                                int existingIdx = -1;
                                                int c = srcPixels[y * imgW + x] & 0xFFFFFF;
                                                for (int i = 0; i < newColorCount; i++) {
                                                    if (newColors[i] == c) { existingIdx = i; break; }
                                                }
                                                if (existingIdx >= 0) {
                                                    targetTex.alphaData[alphaIdx + x] = (byte)(existingIdx + existingColors);
                                                }
                                            }
                                            alphaIdx += targetTex.width;
                                        }
                                    }
                                    else {
                                        // map pixels onto the palette entries added earlier
                                        int searchLen = targetTex.frameCount - targetTex.cursor;
                                        int searchStart = targetTex.cursor;
                                        for (int y = 0; y < imgH; y++) {
                                            for (int x = 0; x < imgW; x++) {
                                                int existingIdx = -1;
                                                int c = srcPixels[y * imgW + x];
                                                // Matching here is approximate: the first palette
                                                // entry from cursor onward within distance 16 wins,
                                                // and the stored index is that entry's absolute
                                                // position.
                                                for (int i = 0; i < searchLen; i++) {
                                                    int tc = targetTex.framePixels[i + targetTex.cursor];
                                                    if (ImageUtils.colorDistance(tc, c) <= 16) {
                                                        existingIdx = i;
                                                        break;
                                                    }
                                                }
                                                if (existingIdx >= 0) {
                                                    targetTex.alphaData[alphaIdx + x] = (byte)(existingIdx + searchStart);
                                                }
                                            }
                                            alphaIdx += targetTex.width;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                    else if (g != null) {
                        // Without a palette texture the label is drawn straight onto the tinted
                        // image, centered in the uv rectangle.
                        GameScreen.font.drawString(g, level.itemLabels[k], x0 + (cw >> 1), y0 + (ch >> 1), 3);
                    }
                    // Ids are assigned only to front bodies that have uv coordinates; the one
                    // whose id equals the level's last screen id becomes focusObject.
                    obj.id = level.itemIds[k];
                    obj.textureName = "mtex" + obj.materialIndex;
                    if (obj.id == level.lastScreenIds[level.itemIndex]) focusObject = obj;
                }
            } else {
                // Outside edit mode every visited front body gets its id, and the textured ones
                // point at mtex0.
                obj.id = level.itemIds[k];
                if (obj.id == level.lastScreenIds[level.itemIndex]) focusObject = obj;
                if (obj.uv != null) obj.textureName = "mtex0";
            }
            objIdx++;
        }
        // Front objects beyond those used are removed; back and column lists are trimmed starting
        // one earlier, at objIdx-1, or at 0 when no entry is visible.
        if (objIdx < frontObjects.length) {
            if (frontObjects != null) {
                for (int g = objIdx; g < frontObjects.length; g++) {
                    objectList.removeBody(frontObjects[g]);
                    frontObjects[g] = null;
                }
            }
            if (backObjects != null) {
                for (int g = Math.max(objIdx - 1, 0); g < backObjects.length; g++) {
                    objectList.removeBody(backObjects[g]);
                    backObjects[g] = null;
                }
            }
            if (columnObjects != null) {
                for (int g = Math.max(objIdx - 1, 0); g < columnObjects.length; g++) {
                    objectList.removeBody(columnObjects[g]);
                    columnObjects[g] = null;
                }
            }
        }
        // Registers each built texture under mtexN, the name the labelled bodies received. Palette
        // textures get clearKey(true, 0) in edit mode and clearKey(false, 0) otherwise; image
        // fallbacks are wrapped in a Texture with clearKey(false, 65535). Slots that produced
        // neither are skipped, while the name still follows i.
        for (int i = 0; i < texCount; i++) {
            Texture tex = textures[i];
            if (tex != null) {
                if (!editMode) {
                    tex.clearKey(false, 0);
                } else {
                    tex.clearKey(true, 0);
                }
                materials[materialCount] = tex;
                materialNames[materialCount] = "mtex" + i;
                materialCount++;
            } else {
                Image img = images[i];
                if (img != null) {
                    tex = new Texture(img);
                    images[i] = null;
                    tex.clearKey(false, 65535);
                    materials[materialCount] = tex;
                    materialNames[materialCount] = "mtex" + i;
                    materialCount++;
                }
            }
        }
        // Screen id 200 is the only case that turns on scroll following.
        if (level.screenId == 200) scrollActive = true;
    }

    /**
     * Lays out one page of a numbered grid: up to 20 entries in up to four rows of five, each row
     * anchored on a slot body and filled right to left with falling numbers. Entries numbered up
     * to unlockedCount copy rowBase; higher ones copy rowTemplate and become locked markers with
     * flag 2048. rowObjects[i] ends up holding number page*20 + i + 1, and focusObject becomes the
     * entry numbered unlockedCount.
     */
    final void arrangeRows(GameScreen level, int page) {
        // Entries open so far are one past the highest completed; demo builds cap this at 4, and
        // with all levels open every entry counts as unlocked.
        int unlockedCount = level.gameState.highestCompleted + 1;
        if (GameScreen2.demoLimit) {
            if (unlockedCount > 4) unlockedCount = 4;
        } else if (GameScreen2.allLevelsOpen && !GameScreen2.demoLimit) {
            unlockedCount = level.gameState.levelCount;
        }
        if (rowBase == null || mainObject == null) return;
        if (rowTemplate == null || slotObjects == null) return;
        int maxColumns = 5;
        int firstLevel = page * 20;
        int levelsOnPage = level.gameState.levelCount - firstLevel;
        if (levelsOnPage > 20) {
            levelsOnPage = 20;
        }
        int rowIdx = 0;
        int slotCount = slotObjects.length;
        int topRowIdx = firstLevel + levelsOnPage;
        int remaining = levelsOnPage;
        // Rounds up: 12 entries over five columns need 3 rows.
        int totalRows = level.gameState.levelCount / maxColumns;
        if (totalRows * maxColumns < level.gameState.levelCount) totalRows++;
        int firstRow = page << 2;
        int rowsOnPage = totalRows - firstRow;
        if (rowsOnPage > 4) rowsOnPage = 4;
        int lastRowIdx = firstRow + rowsOnPage;
        Body baseRow = rowBase;
        Body template = rowTemplate;
        template.isMarker = true;
        template.id = -1;
        template.isMarker = false;
        rowObjects = new Body[levelsOnPage];
        for (int j = 0; j < slotObjects.length; j++) {
            slotObjects[j].id = 0;
        }
        focusObject = null;
        // Example: page 0 with 12 entries gives rows 12 to 8, 7 to 3 and 2 to 1, and slots 0, 1
        // and 2 get ids 3, 2 and 1; with highestCompleted 6, entries 1 to 7 copy rowBase and entry
        // 7 is focused.
        for (int i = 0; i < rowsOnPage; i++) {
            Body slot = slotObjects[rowIdx];
            slot.id = lastRowIdx;
            // Row anchor: the slot's right edge pulled in by half an entry, placed so the entry
            // sits just above the slot's top edge; xOffset steps left by a fifth of the slot
            // width.
            int baseX = slot.position.x + slot.halfWidth - baseRow.halfWidth;
            int baseY = slot.position.y + slot.halfHeight + baseRow.halfHeight;
            int xOffset = -(slot.size.x / maxColumns);
            for (int col = 0; col < maxColumns && remaining > 0; remaining--, col++) {
                Body row = new Body();
                if (topRowIdx <= unlockedCount) {
                    row.copyFrom(baseRow);
                } else {
                    // locked entry
                    row.copyFrom(template);
                    row.isMarker = true;
                    row.flags |= 2048;
                }
                row.position.x = baseX + col * xOffset;
                row.position.y = baseY;
                row.id = topRowIdx;
                rowObjects[remaining - 1] = row;
                objectList.addBody(row);
                if (topRowIdx == unlockedCount) {
                    focusObject = row;
                }
                topRowIdx--;
            }
            lastRowIdx--;
            rowIdx++;
        }
        // The two prototypes and every slot beyond the used rows leave the simulation, while the
        // fields still refer to them.
        objectList.removeBody(baseRow);
        objectList.removeBody(template);
        for (int i = rowsOnPage; i < slotCount; i++) {
            objectList.removeBody(slotObjects[i]);
        }
        // When no entry on this page is the next to play, focus goes to alternateObject if
        // previousMapIndex is at most this page, otherwise to fallbackObject.
        if (focusObject == null) {
            if (level.previousMapIndex <= page) {
                focusObject = alternateObject;
                return;
            }
            focusObject = fallbackObject;
        }
    }

    /**
     * Swaps each head body for a fresh copy with id 1000+i and each neck body for a copy with id
     * 1100+i; the originals and their paired tail bodies leave objectList. A pairing is skipped
     * unless both arrays exist and have equal length. Sets dirty so update starts putting bodies
     * to rest.
     */
    final void prepareLinks() {
        boolean linkHeads;
        boolean linkNecks;
        int i = 0;
        linkHeads = headObjects != null && tailObjects != null && headObjects.length == tailObjects.length;
        linkNecks = neckObjects != null && tailCopies != null && neckObjects.length == tailCopies.length;
        if (linkHeads) {
            headCopies = new Body[headObjects.length];
            for (i = 0; i < tailObjects.length; i++) {
                headCopies[i] = new Body();
                headCopies[i].copyFrom(headObjects[i]);
                headCopies[i].id = i + 1000;
                objectList.removeBody(headObjects[i]);
                objectList.removeBody(tailObjects[i]);
                objectList.addBody(headCopies[i]);
            }
        }
        if (linkNecks) {
            neckCopies = new Body[neckObjects.length];
            for (i = 0; i < tailCopies.length; i++) {
                neckCopies[i] = new Body();
                neckCopies[i].copyFrom(neckObjects[i]);
                neckCopies[i].id = i + 1100;
                objectList.removeBody(neckObjects[i]);
                objectList.removeBody(tailCopies[i]);
                objectList.addBody(neckCopies[i]);
            }
        }
        dirty = true;
    }

    final void markDirty() {
        dirty = true;
    }

    /**
     * Draws one body as two textured triangles. It loads the shared cameraTransform with the
     * body's rotation, stores the rotated axes on the body for isInRange and projectX/projectY,
     * scales the half extents by scale (65536 is full size) and maps the four corners to pixels.
     * Bodies with materialIndex below 0 return before their axes are touched.
     */
    final void projectObject(Rasterizer renderer, Body b, int scale) {
        if (b.materialIndex < 0) return;
        Mat22 worldTransform = GameScreen2.cameraTransform;
        worldTransform.setRotation(b);
        Vertex[] v = GameScreen2.vertices;
        int heightFixed = GameScreen2.screenHeight << 16;
        int unit = 65536;
        // unit is 1.0 in 16.16, so these products copy the matrix columns unchanged.
        b.axisUx = (int)((long)worldTransform.col1.x * unit >> 16);
        b.axisUy = (int)((long)worldTransform.col1.y * unit >> 16);
        b.axisVx = (int)((long)worldTransform.col2.x * unit >> 16);
        b.axisVy = (int)((long)worldTransform.col2.y * unit >> 16);
        int extentH = (int)((long)b.halfWidth * scale >> 16);
        int extentV = (int)((long)b.halfHeight * scale >> 16);
        int szHx = (int)((long)b.axisUx * (long)extentH >> 16);
        int szHy = (int)((long)b.axisUy * (long)extentH >> 16);
        int szVx = (int)((long)b.axisVx * (long)extentV >> 16);
        int szVy = (int)((long)b.axisVy * (long)extentV >> 16);
        // With U and V the scaled axis vectors, fwd is U+V and back is U-V, giving corners v0 =
        // p-U-V, v1 = p+U-V, v2 = p+U+V and v3 = p-U+V.
        int fwdX = szHx + szVx;
        int fwdY = szHy + szVy;
        int backX = szHx - szVx;
        int backY = szHy - szVy;
        // + and - bind tighter than >>, so the origin is applied before the fraction is dropped; y
        // is flipped from the screen height because world y points up. Example: x 10<<16,
        // worldScale 65536 and originX 120<<16 give pixel 130.
        v[0].x = (int)((long)(b.position.x - fwdX) * (long)GameScreen2.worldScale >> 16) + originX >> 16;
        v[0].y = heightFixed - ((int)((long)(b.position.y - fwdY) * (long)GameScreen2.worldScale >> 16) + originY) >> 16;
        v[1].x = (int)((long)(b.position.x + backX) * (long)GameScreen2.worldScale >> 16) + originX >> 16;
        v[1].y = heightFixed - ((int)((long)(b.position.y + backY) * (long)GameScreen2.worldScale >> 16) + originY) >> 16;
        v[2].x = (int)((long)(b.position.x + fwdX) * (long)GameScreen2.worldScale >> 16) + originX >> 16;
        v[2].y = heightFixed - ((int)((long)(b.position.y + fwdY) * (long)GameScreen2.worldScale >> 16) + originY) >> 16;
        v[3].x = (int)((long)(b.position.x - backX) * (long)GameScreen2.worldScale >> 16) + originX >> 16;
        v[3].y = heightFixed - ((int)((long)(b.position.y - backY) * (long)GameScreen2.worldScale >> 16) + originY) >> 16;
        // Any exception while texturing or drawing is swallowed, so the body is simply not drawn
        // this time.
        try {
            renderer.texture = materials[b.materialIndex];
            Texture tex = renderer.texture;
            Vertex[] verts = v;
            Body body = b;
            if (body.uv != null && verts != null) {
                int w = tex.width, h = tex.height;
                // A nonzero mode from the material's _p resource adds a second 16.16 factor, hence
                // >>32. Example: uv 32768, mode 131072 and width 64 give u 64, whereas mode 0
                // gives 32.
                if (tex.mode != 0) {
                    verts[0].u = (int)((long)body.uv[0] * (long)tex.mode * (long)w >> 32);
                    verts[0].v = (int)((long)body.uv[1] * (long)tex.mode * (long)h >> 32);
                    verts[1].u = (int)((long)body.uv[2] * (long)tex.mode * (long)w >> 32);
                    verts[1].v = (int)((long)body.uv[3] * (long)tex.mode * (long)h >> 32);
                    verts[2].u = (int)((long)body.uv[4] * (long)tex.mode * (long)w >> 32);
                    verts[2].v = (int)((long)body.uv[5] * (long)tex.mode * (long)h >> 32);
                    verts[3].u = (int)((long)body.uv[6] * (long)tex.mode * (long)w >> 32);
                    verts[3].v = (int)((long)body.uv[7] * (long)tex.mode * (long)h >> 32);
                }
                else {
                    verts[0].u = body.uv[0] * w >> 16;
                    verts[0].v = body.uv[1] * h >> 16;
                    verts[1].u = body.uv[2] * w >> 16;
                    verts[1].v = body.uv[3] * h >> 16;
                    verts[2].u = body.uv[4] * w >> 16;
                    verts[2].v = body.uv[5] * h >> 16;
                    verts[3].u = body.uv[6] * w >> 16;
                    verts[3].v = body.uv[7] * h >> 16;
                }
            }
            // The quad is split along the v0 to v2 diagonal.
            renderer.drawTriangle(v[0], v[1], v[2]);
            renderer.drawTriangle(v[0], v[2], v[3]);
        }
        catch (Exception e) {
        }
    }

    /**
     * Picks one cursor image: the pressed image when show is set and it exists; otherwise frame 1
     * or 2 draws that half of the two-frame aim strip; otherwise the plain cursor. show with no
     * pressed image falls through to the plain cursor. Anchor 6 is Graphics.LEFT | VCENTER.
     */
    static final void drawCursor(Graphics g, Image cursorImg, Image aimImg, Image pressImg,
            int x, int y, int frame, boolean show) {
        if (!GameScreen2.cursorShown) return;
        if (show && pressImg != null) {
            g.drawImage(pressImg, x, y, 6);
        } else if (frame > 0 && frame <= 2 && (!show || pressImg != null)) {
            if (frame > 0 && aimImg != null) {
                int fw = aimImg.getWidth() >> 1;
                int fh = aimImg.getHeight();
                // fw is half the strip width; frame 1 passes offset 0 and frame 2 passes -fw.
                frame = frame - 1;
                if (frame < 2) {
                    GameScreen.drawImagePart(g, aimImg, x, y, 6, fw, fh, -fw * frame, 0);
                }
            }
        } else if (cursorImg != null) {
            g.drawImage(cursorImg, x, y, 6);
        }
    }

    /**
     * Projects selected the same way as screenX and screenY and draws the cursor there; nothing is
     * drawn without a selection or while the cursor is hidden.
     */
    final void drawSelection(Graphics g, int frame, boolean show) {
        if (!GameScreen2.cursorShown) return;
        int sx, sy;
        int scale = GameScreen2.worldScale;
        if (selected != null) {
            sx = (int)((long)selected.position.x * (long)scale >> 16) + originX >> 16;
            sy = GameScreen2.screenHeight -
                 ((int)((long)selected.position.y * (long)scale >> 16) + originY >> 16);
            drawCursor(g, cursorImage, cursorAimImage, cursorPressImage, sx, sy, frame, show);
        }
    }

    /**
     * Draws every body at full scale in list order, which also refreshes the axes that isInRange
     * reads for textured bodies.
     */
    final void projectAll(Rasterizer renderer) {
        for (int i = 0; i < objectList.bodyCount; i++) {
            projectObject(renderer, objectList.bodies[i], 65536);
        }
    }

    /**
     * Looks one step left, right, down and up with findNeighbor and returns the closest hit by
     * squared distance in whole units; on a tie the earlier direction in that order wins. Returns
     * null for a null reference or when all four probes fail.
     */
    final Body findNearest(Body reference) {
        int count = 0;
        Body best = null;
        if (reference == null) return null;
        Body[] candidates = neighborBuffer;
        Body left = findNeighbor(reference, -1, 0);
        if (left != null) {
            candidates[count++] = left;
        }
        Body right = findNeighbor(reference, 1, 0);
        if (right != null) {
            candidates[count++] = right;
        }
        Body below = findNeighbor(reference, 0, -1);
        if (below != null) {
            candidates[count++] = below;
        }
        Body above = findNeighbor(reference, 0, 1);
        if (above != null) {
            candidates[count++] = above;
        }
        if (count == 0) return null;
        best = candidates[0];
        int bestDistance = (reference.position.x - candidates[0].position.x >> 16)
                        * (reference.position.x - candidates[0].position.x >> 16)
                        + (reference.position.y - candidates[0].position.y >> 16)
                        * (reference.position.y - candidates[0].position.y >> 16);
        for (int i = 1; i < count; i++) {
            int candidateDistance = (reference.position.x - candidates[i].position.x >> 16)
                    * (reference.position.x - candidates[i].position.x >> 16)
                    + (reference.position.y - candidates[i].position.y >> 16)
                    * (reference.position.y - candidates[i].position.y >> 16);
            if (bestDistance > candidateDistance) {
                bestDistance = candidateDistance;
                best = candidates[i];
            }
        }
        return best;
    }

    /**
     * Picks the first body in list order that has mass and flag 256, the flag layout attribute 106
     * sets; selected is null and selectedIndex -1 when none qualifies.
     */
    final void selectFirst() {
        selected = null;
        selectedIndex = -1;
        for (int i = 0; i < objectList.bodyCount; i++) {
            if (objectList.bodies[i].mass != 0) {
                if ((objectList.bodies[i].flags & 256) == 256) {
                    selected = objectList.bodies[i];
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Returns, in whole pixels, the x offset of the corner at minus halfWidth along U and plus
     * halfHeight along V, scaled by depth (16.16) and worldScale, using axes from the last
     * projectObject call. Example: axisUx 65536, axisVx 0, halfWidth 5<<16, depth and worldScale
     * 65536 give -5.
     */
    static final int projectX(Body b, int axisIdx, int depth) {
        int val;
        switch (0) {
            case 0:
                val = (int)((long)-b.axisUx * (long)b.halfWidth >> 16) + (int)((long)b.axisVx * (long)b.halfHeight >> 16);
                break;
            case 1:
                val = (int)((long)b.axisUx * (long)b.halfWidth >> 16) + (int)((long)b.axisVx * (long)b.halfHeight >> 16);
                break;
            case 2:
                val = (int)((long)-b.axisUx * (long)b.halfWidth >> 16) - (int)((long)b.axisVx * (long)b.halfHeight >> 16);
                break;
            case 3:
                val = (int)((long)b.axisUx * (long)b.halfWidth >> 16) - (int)((long)b.axisVx * (long)b.halfHeight >> 16);
                break;
            default:
                val = 0;
        }
        return (int)(((long)val * depth >> 16) * GameScreen2.worldScale >> 16 >> 16);
    }

    /**
     * Gives the y offset in whole pixels of the same corner as projectX, from axisUy and axisVy.
     */
    static final int projectY(Body b, int axisIdx, int depth) {
        int val;
        switch (0) {
            case 0:
                val = (int)((long)-b.axisUy * (long)b.halfWidth >> 16) + (int)((long)b.axisVy * (long)b.halfHeight >> 16);
                break;
            case 1:
                val = (int)((long)b.axisUy * (long)b.halfWidth >> 16) + (int)((long)b.axisVy * (long)b.halfHeight >> 16);
                break;
            case 2:
                val = (int)((long)-b.axisUy * (long)b.halfWidth >> 16) - (int)((long)b.axisVy * (long)b.halfHeight >> 16);
                break;
            case 3:
                val = (int)((long)b.axisUy * (long)b.halfWidth >> 16) - (int)((long)b.axisVy * (long)b.halfHeight >> 16);
                break;
            default:
                val = 0;
        }
        return (int)(((long)val * depth >> 16) * GameScreen2.worldScale >> 16 >> 16);
    }

    /**
     * Pixel column of the body's center, as in projectObject. Example: x -4<<16 with worldScale
     * 131072 and originX 120<<16 gives 112.
     */
    final int screenX(Body b) {
        return (int)((long)b.position.x * (long)GameScreen2.worldScale >> 16) + originX >> 16;
    }

    /**
     * Pixel row of the body's center, flipped so larger world y is higher on screen.
     */
    final int screenY(Body b) {
        return GameScreen2.screenHeight -
             ((int)((long)b.position.y * (long)GameScreen2.worldScale >> 16) + originY >> 16);
    }

    /**
     * Full width in pixels at the current worldScale, without any origin.
     */
    static final int widthOf(Body b) {
        return (int)((long)b.size.x * (long)GameScreen2.worldScale >> 16) >> 16;
    }

    static final int heightOf(Body b) {
        return (int)((long)b.size.y * (long)GameScreen2.worldScale >> 16) >> 16;
    }

    final boolean containsObject(Body b) {
        if (visibleObjects == null) return false;
        for (int i = 0; i < visibleObjects.length; i++) {
            if (b == visibleObjects[i]) return true;
        }
        return false;
    }

    /**
     * Loads each cursor image at most once, the pressed image only when edit mode asks for it.
     */
    final void loadCursors(boolean editMode) {
        if (cursorImage == null) cursorImage = GameScreen2.loadImage("/cursor.png");
        if (cursorAimImage == null) cursorAimImage = GameScreen2.loadImage("/cursora.png");
        if (editMode && cursorPressImage == null) cursorPressImage = GameScreen2.loadImage("/cursorp.png");
    }

    /**
     * Parses a level layout and adds one body per record. data starts with a signed count byte;
     * each record holds a shape byte, six little-endian ints (width, height, density, x, y,
     * angle), a uv flag byte with four optional uv pairs, attribute records of one id byte and one
     * int ended by id 127, a name-length byte with the name and one extra byte, and a behavior
     * int. Start objects and objectCount are derived afterwards.
     */
    final void loadLevel(byte[] data, boolean isResume, int level) {
        int pos = 0;
        int bodyCount = data[pos++];
        objectCount = 0;
        fixedCount = 0;
        int usedInLoop = 0;
        startObjects = new Body[3];
        startCount = 0;
        for (int n = 0; n < bodyCount; n++) {
            Body body = new Body();
            byte shapeType = data[pos++];
            // Bytes are little-endian: 00 00 01 00 reads as 65536.
            int width = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            int height = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            int density = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            int posX = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            int posY = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            int angle = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            int numShapeUV = data[pos++];
            if (numShapeUV != 0) {
                body.uv = new int[8];
                for (int num = 0; num < 4; num++) {
                    // Each uv value is scaled by angleScale before it is stored.
                    body.uv[num << 1] = (int)((long)((data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24)) * (long)GameScreen2.angleScale >> 16);
                    body.uv[(num << 1) + 1] = (int)((long)((data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24)) * (long)GameScreen2.angleScale >> 16);
                }
                int avgU = 0, avgV = 0;
                for (int num = 0; num < 4; num++) {
                    avgU += body.uv[num << 1];
                    avgV += body.uv[(num << 1) + 1];
                }
                avgU >>= 2;
                avgV >>= 2;
                // shrink the texture quad slightly around its center
                int scale = 0xfff8;
                for (int num = 0; num < 4; num++) {
                    int du = body.uv[num << 1] - avgU;
                    int dv = body.uv[(num << 1) + 1] - avgV;
                    // Each corner offset from the centroid is raised by 256 and then scaled by
                    // 0xfff8/65536. Example: du 65536 becomes 65783 and du -65536 becomes -65273.
                    du += 256;
                    dv += 256;
                    body.uv[num << 1] = (int)((long)du * scale >> 16) + avgU;
                    body.uv[(num << 1) + 1] = (int)((long)dv * scale >> 16) + avgV;
                }
            }
            else {
                body.uv = null;
            }
            int attributeId = -1;
            // Defaults when a record omits them: friction 16383 and page 0.
            int friction = 16383;
            byte page = 0;
            // The terminator record still carries a four-byte value, which is read before the
            // break so pos lands on the name length.
            while (attributeId != 127) {
                attributeId = data[pos++];
                int value = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
                if (attributeId == 127) break;
                // Known ids: 100 sets flag 512, 101 collisionGroup, 102 page, 103 marker, 104 id,
                // 105 friction, 106 flag 256, 107 the special body, 108 link id and tag, 109
                // fixedCount; other ids are read and ignored.
                if (attributeId == 100) {
                    if (value != 0) body.flags |= 512;
                } else if (attributeId == 101) {
                    body.collisionGroup = (byte)value;
                } else if (attributeId == 102) {
                    page = (byte)value;
                } else if (attributeId == 103) {
                    body.isMarker = (value != 0);
                } else if (attributeId == 104) {
                    body.id = value;
                } else if (attributeId == 105) {
                    friction = value;
                } else if (attributeId == 106) {
                    if (value != 0) body.flags |= 256;
                } else if (attributeId == 107) {
                    if (value > 0) {
                        specialObject = body;
                        specialValue = value;
                    }
                } else if (attributeId == 108) {
                    body.linkId = value;
                    body.linkTag = (byte)value;
                } else if (attributeId == 109) {
                    if (value > 0) fixedCount = value;
                }
            }
            body.textureName = null;
            body.materialIndex = -1;
            // Only bodies with flag 512 keep their density; the rest get 0.
            if (!body.hasFlag(512)) density = 0;
            int nameLength = data[pos++] & 255;
            if (nameLength > 0) {
                String name = "";
                for (int j = 0; j < nameLength; j++) {
                    int ch = data[pos++];
                    // Bytes are made unsigned, so 192 to 255 map to chars 1040 to 1103.
                    if (ch < 0) ch += 256;
                    // single-byte Cyrillic to Unicode
                    if (ch >= 192 && ch <= 255)
                        ch += 848;
                    name += (char)ch;
                }
                // The byte after the name is skipped unread.
                pos++;
                body.textureName = name;
            }
            int behavior = (data[pos++] & 255) |
                            ((data[pos++] & 255) << 8) |
                            ((data[pos++] & 255) << 16) |
                            ((data[pos++] & 255) << 24);
            // Counts bodies with flag 512 in collision group 0 on page 0, used for objectCount
            // below.
            if (body.hasFlag(512) && body.collisionGroup == 0 && page == 0) {
                usedInLoop++;
            }
            // -257 clears flag 256, so zero-density bodies are never selectable.
            if (density == 0) {
                body.flags &= -257;
            }
            // A resumed level 1 uses one eighth of the density.
            if (isResume && level == 1) density = density >> 3;
            // Size and position move from layout units to world units through unitScale.
            body.setShape((int)((long)width * (long)unitScale >> 16),
                        (int)((long)height * (long)unitScale >> 16), density);
            body.position.x = (int)((long)posX * (long)unitScale >> 16);
            body.position.y = (int)((long)posY * (long)unitScale >> 16);
            body.shapeType = shapeType;
            body.behavior = behavior;
            if (angle != 0) {
                // degrees to 16.16 radians
                body.setAngle((int)((angle * 1143L) >> 16));
            }
            body.friction = friction;
            objectList.addBody(body);
        }
        // Start objects are the first three bodies in list order with zero inverse mass, excluding
        // specialObject; flag 256 is then cleared on each.
        for (int i = 0; i < objectList.bodyCount; i++) {
            Body candidate = objectList.bodies[i];
            if (candidate.invMass == 0 && candidate != specialObject) {
                startObjects[startCount++] = candidate;
                if (startCount >= 3) break;
            }
        }
        for (int i = 0; i < startCount; i++) {
            startObjects[i].flags &= -257;
        }
        // objectCount simplifies algebraically to usedInLoop + reserved + startCount; the
        // objectList.bodyCount terms cancel. Example: usedInLoop 4, startCount 2 gives 4 + 2 + 2 = 8,
        // and with no looped bodies and 3 start objects it gives 0 + 3 + 3 = 6. A nonzero
        // fixedCount from attribute 109 replaces this result entirely.
        int reserved = 3;
        if (usedInLoop > 0) reserved = 2;
        objectCount = objectList.bodyCount - (objectList.bodyCount - usedInLoop - reserved - startCount);
        if (fixedCount != 0)
            objectCount = fixedCount;
    }

    /**
     * Resolves every textured body to a slot in materials, loading each new name once; names
     * registered earlier, such as mtex0 from loadTextures, are reused. A name that yields palette
     * data stays as loaded, otherwise a Texture is built from the name. An optional resource named
     * name + _p supplies mode as a big-endian int, so 00 02 00 00 gives 131072, which
     * projectObject uses to scale texture coordinates.
     */
    final void loadMaterials(boolean editMode) {
        for (int i = 0; i < objectList.bodyCount; i++) {
            if (objectList.bodies[i].textureName == null) continue;
            int materialIndex = -1;
            for (int j = 0; j < materialCount; j++) {
                if (objectList.bodies[i].textureName.equals(materialNames[j])) {
                    materialIndex = j;
                    break;
                }
            }
            if (materialIndex < 0) {
                materialIndex = materialCount;
                materialNames[materialIndex] = objectList.bodies[i].textureName;
                Texture tex = new Texture();
                tex.load(materialNames[materialIndex]);
                if (tex.alphaData != null && tex.framePixels != null) {
                    materials[materialIndex] = tex;
                }
                else {
                    materials[materialIndex] = new Texture(materialNames[materialIndex]);
                }
                byte[] data = ResourceManager.instance.loadBytes(materialNames[materialIndex] + "_p");
                if (data != null && data.length >= 4) {
                    int flags = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | (data[3] & 255);
                    materials[materialIndex].mode = flags;
                }
                tex = materials[materialIndex];
                tex.clearKey(false, 0);
                materialCount++;
            }
            objectList.bodies[i].materialIndex = materialIndex;
        }
    }

    /**
     * Counts bodies in which every bit of flag is set.
     */
    final int countWithFlag(int flag) {
        int count = 0;
        for (int i = 0; i < objectList.bodyCount; i++) {
            if ((objectList.bodies[i].flags & flag) == flag) {
                count++;
            }
        }
        return count;
    }

    final void removeObject(Body b) {
        objectList.removeBody(b);
    }

    /**
     * With a selection, moves to the neighbour in direction (dx, dy) and stays put when there is
     * none; without one, the forward search starts at index 1, so body 0 is reached only after
     * wrapping. selectedIndex is not updated on a directional move.
     */
    final void moveSelection(int dx, int dy) {
        if (selected != null) {
            Body nearest = findNeighbor(selected, dx, dy);
            if (nearest != null) selected = nearest;
        }
        else {
            selectedIndex = 0;
            selectNext();
        }
    }

    /**
     * Finds the selectable body (flag 256) best reached by moving in direction (dx, dy) from
     * reference, comparing whole-unit positions. A candidate must lie ahead and, for a horizontal
     * move, within a cone whose sideways offset is at most twice the forward distance, likewise
     * for vertical moves. The score weights the sideways offset: for dx 1, a body at (+10, +4)
     * scores 100 + 25 + 50 = 175 and loses to one at (+12, 0) scoring 144.
     */
    final Body findNeighbor(Body reference, int dx, int dy) {
        int ax = reference.position.x >> 16;
        int ay = reference.position.y >> 16;
        int bestIndex = -1;
        int k, kx, ky, bestDist;
        // Starting bound is twice the squared screen diagonal, so farther candidates are never
        // chosen; a 240 by 320 screen gives 320000.
        bestDist = GameScreen2.screenWidth * GameScreen2.screenWidth + GameScreen2.screenHeight * GameScreen2.screenHeight << 1;
        for (k = 0; k < objectList.bodyCount; k++) {
            Body candidate = objectList.bodies[k];
            if (candidate == reference || (candidate.flags & 256) != 256) continue;
            kx = candidate.position.x >> 16;
            ky = candidate.position.y >> 16;
            if (dx * (kx - ax) + dy * (ky - ay) > 0) {
                int dirX = kx - ax;
                int dirY = ky - ay;
                if ((dx != 0) && (ky < ay - (Math.abs(dirX) << 1) || ky > ay + (Math.abs(dirX) << 1))) {
                    continue;
                }
                if ((dy != 0) && (kx < ax - (Math.abs(dirY) << 1) || kx > ax + (Math.abs(dirY) << 1))) {
                    continue;
                }
                if (dx != 0) {
                    dirY = dirY * 5 >> 2;
                }
                if (dy != 0) {
                    dirX = dirX * 5 >> 2;
                }
                int d = dirX * dirX + dirY * dirY;
                if (dx == 0) d += dirX * dirX << 1;
                if (dy == 0) d += dirY * dirY << 1;
                if (d < bestDist) {
                    bestDist = d;
                    bestIndex = k;
                }
            }
        }
        if (bestIndex >= 0) {
            return objectList.bodies[bestIndex];
        }
        return null;
    }

    /**
     * Tests whether screen pixel (px, py) lies inside the body's rotated rectangle. The point is
     * flipped to bottom-up, moved by the origin and scaled by cameraScale into world units, then
     * projected onto the body's axes from the last projectObject; each projection must be within
     * the matching half extent.
     */
    final boolean isInRange(Body b, int px, int py) {
        int localY = GameScreen2.screenHeight - py;
        int localX = px << 16;
        int relX = localX - originX;
        int relY = (localY << 16) - originY;
        int sx = (int)((long)relX * (long)GameScreen2.cameraScale >> 16);
        int sy = (int)((long)relY * (long)GameScreen2.cameraScale >> 16);
        int dx = sx - b.position.x;
        int dy = sy - b.position.y;
        int dot1 = (int)((long)dx * (long)b.axisUx >> 16) + (int)((long)dy * (long)b.axisUy >> 16);
        if (Math.abs(dot1) > b.halfWidth) return false;
        int dot2 = (int)((long)dx * (long)b.axisVx >> 16) + (int)((long)dy * (long)b.axisVy >> 16);
        if (Math.abs(dot2) > b.halfHeight) return false;
        return true;
    }

    /**
     * Advances the simulation by one fixed step of 3276, about 0.05 in 16.16, then freezes slow
     * bodies when dirty is set and eases originY when scrolling is active.
     */
    final void update() {
        int timeStep = 3276;
        objectList.step(timeStep, true);
        if (dirty) {
            // bodies that stay almost still long enough are put to rest
            for (int i = 0; i < objectList.bodyCount; i++) {
                Body b = objectList.bodies[i];
                // A body whose velocity components both stay below 5000 gathers restTime and past
                // 0x4000 is made static; with step 3276 that happens on the sixth slow update in a
                // row, since five give only 16380. Any faster update resets the count.
                if (b.mass != 0) {
                    if (Math.abs(b.velocity.x) >= 5000 || Math.abs(b.velocity.y) >= 5000) {
                        b.restTime = 0;
                    } else {
                        b.restTime += timeStep;
                        if (b.restTime > 0x4000) {
                            b.invMass = 0;
                            b.mass = 0;
                            b.angularVelocity = 0;
                            b.torque = 0;
                            b.force.x = 0;
                            b.force.y = 0;
                            b.velocity.x = 0;
                            b.velocity.y = 0;
                            b.impactTime = 0x7fff0000;
                            b.contactCount = 0;
                            // With its mass and motion zeroed, the body is taken out of objectList
                            // and added back.
                            objectList.removeBody(b);
                            objectList.addBody(b);
                        }
                    }
                }
            }
        }
        if (scrollActive) {
            scrollTarget = originY;
            if (selected != null) {
                // The target places the selected body at mid-screen height, clamped to scrollMin
                // and scrollMax; with no selection the target is originY itself and nothing moves.
                scrollTarget =
                        -(int)((long)selected.position.y *
                        (long)GameScreen2.worldScale >> 16) + ((GameScreen2.screenHeight >> 1) << 16);
                if (scrollTarget > scrollMax) {
                    scrollTarget = scrollMax;
                }
                if (GameScreen.instance.visibleCount > 5) {
                    if (scrollTarget < scrollMin) {
                        scrollTarget = scrollMin;
                    }
                } else if (scrollTarget < scrollMin) {
                    scrollTarget = scrollMin;
                }
            }
            // Closes one eighth of the gap per update: a gap of 80<<16 first moves 10<<16, leaving
            // 70<<16.
            int deltaY = scrollTarget - originY;
            originY += deltaY >> 3;
        }
    }

    final void selectNext() {
        int safetyCount = 0;
        // The loop advances with wraparound and stops at the first entry with mass and flag 256,
        // as selectFirst picks; safetyCount caps it at count+1 steps, and only then is selected
        // left unchanged. An empty list makes objects[0] be read.
        do {
            selectedIndex++;
            safetyCount++;
            if (selectedIndex >= objectList.bodyCount) selectedIndex = 0;
        }
        while ((objectList.bodies[selectedIndex].mass == 0 || (objectList.bodies[selectedIndex].flags & 256) != 256) && safetyCount < objectList.bodyCount + 1);
        if (safetyCount < objectList.bodyCount + 1) selected = objectList.bodies[selectedIndex];
    }

    /**
     * For each link range in use, gathers up to three non-marker bodies whose link ids run on from
     * the range base: base 210 takes 210, then 211, then 212, and a missing id ends the chain,
     * leaving later slots null. objectGroups is null when no range is in use.
     */
    final void buildGroups() {
        int[] validGroups = new int[4];
        int groupsCount = 0;
        // one group for each of the link ranges 200, 210, 220 and 230 that is in use
        for (int i = 0; i < objectList.bodyCount; i++) {
            Body b = objectList.bodies[i];
            if (b.linkId >= 200 && b.linkId < 210) {
                validGroups[groupsCount++] = 200;
                break;
            }
        }
        for (int i = 0; i < objectList.bodyCount; i++) {
            Body b = objectList.bodies[i];
            if (b.linkId >= 210 && b.linkId < 220) {
                validGroups[groupsCount++] = 210;
                break;
            }
        }
        for (int i = 0; i < objectList.bodyCount; i++) {
            Body b = objectList.bodies[i];
            if (b.linkId >= 220 && b.linkId < 230) {
                validGroups[groupsCount++] = 220;
                break;
            }
        }
        for (int i = 0; i < objectList.bodyCount; i++) {
            Body b = objectList.bodies[i];
            if (b.linkId >= 230 && b.linkId < 240) {
                validGroups[groupsCount++] = 230;
                break;
            }
        }
        objectGroups = null;
        if (groupsCount == 0) return;
        objectGroups = new Body[groupsCount][];
        for (int g = 0; g < groupsCount; g++) {
            int minId = validGroups[g];
            int maxId = minId + 10;
            Body[] group = new Body[3];
            int found = 0;
            int nextId = minId;
            for (int t = 0; t < 3; t++) {
                for (int k = 0; k < objectList.bodyCount; k++) {
                    Body c = objectList.bodies[k];
                    if (c.isMarker) continue;
                    if (c.linkId >= minId && c.linkId < maxId && nextId == c.linkId) {
                        group[found++] = c;
                        nextId++;
                        break;
                    }
                }
            }
            objectGroups[g] = group;
        }
    }

    /**
     * Rebuilds all role references from marker bodies: ids in fixed ranges are counted and then
     * gathered in id order by collectByRange, and the single ids 4, 5, 6, 7, 8, 10, 11, 22, 23,
     * 80, 81, 225 and 226 set the matching field, the last such marker in list order winning.
     * Non-marker bodies are ignored.
     */
    final void clearObjectRefsAll() {
        clearObjectRefs();
        int[] counts = new int[9];
        for (int i = 0; i < objectList.bodyCount; i++) {
            if (!objectList.bodies[i].isMarker) continue;
            if (objectList.bodies[i].id >= 100 && objectList.bodies[i].id < 110) {
                counts[0]++;
            } else if (objectList.bodies[i].id >= 110 && objectList.bodies[i].id < 120) {
                counts[1]++;
            } else if (objectList.bodies[i].id >= 120 && objectList.bodies[i].id < 130) {
                counts[8]++;
            } else if (objectList.bodies[i].id >= 90 && objectList.bodies[i].id < 100) {
                counts[2]++;
            } else if (objectList.bodies[i].id >= 60 && objectList.bodies[i].id < 65) {
                counts[3]++;
            } else if (objectList.bodies[i].id >= 65 && objectList.bodies[i].id < 67) {
                counts[4]++;
            } else if (objectList.bodies[i].id >= 70 && objectList.bodies[i].id < 75) {
                counts[5]++;
            } else if (objectList.bodies[i].id >= 75 && objectList.bodies[i].id < 77) {
                counts[6]++;
            } else {
                switch (objectList.bodies[i].id) {
                    case 4:
                        firstObject = objectList.bodies[i];
                        break;
                    case 5:
                        mainObject = objectList.bodies[i];
                        break;
                    case 6:
                        menuObject = objectList.bodies[i];
                        break;
                    case 7:
                        sideObject = objectList.bodies[i];
                        break;
                    case 8:
                        labelMarker = objectList.bodies[i];
                        break;
                    case 10:
                        rowBase = objectList.bodies[i];
                        break;
                    case 11:
                        rowTemplate = objectList.bodies[i];
                        break;
                    case 22:
                        edgeObject = objectList.bodies[i];
                        break;
                    case 23:
                        edgeObject2 = objectList.bodies[i];
                        break;
                    case 80:
                        markerObject2 = objectList.bodies[i];
                        break;
                    case 81:
                        markerObject = objectList.bodies[i];
                        break;
                    case 225:
                        fallbackObject = objectList.bodies[i];
                        break;
                    case 226:
                        alternateObject = objectList.bodies[i];
                        break;
                }
            }
        }
        frontObjects = collectByRange(counts[0], 100, 110);
        backObjects = collectByRange(counts[1], 110, 120);
        columnObjects = collectByRange(counts[8], 120, 130);
        slotObjects = collectByRange(counts[2], 90, 100);
        headObjects = collectByRange(counts[3], 60, 65);
        neckObjects = collectByRange(counts[4], 65, 67);
        tailObjects = collectByRange(counts[5], 70, 75);
        tailCopies = collectByRange(counts[6], 75, 77);
    }

    /**
     * Returns count markers with ids minId, minId+1 and so on in that order, or null when count is
     * 0. A gap ends the chain: markers 100, 101 and 103 give a three-entry array whose last entry
     * stays null. Duplicate ids are counted but taken only once.
     */
    private Body[] collectByRange(int count, int minId, int maxId) {
        if (count <= 0) return null;
        Body[] arr = new Body[count];
        int found = 0;
        int nextId = minId;
        for (int t = 0; t < count; t++) {
            for (int k = 0; k < objectList.bodyCount; k++) {
                Body c = objectList.bodies[k];
                if (c.isMarker) {
                    if (c.id >= minId && c.id < maxId && nextId == c.id) {
                        arr[found++] = c;
                        nextId++;
                        break;
                    }
                }
            }
        }
        return arr;
    }
}
