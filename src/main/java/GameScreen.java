/*
 * Runs the menu and text screens: it loads every menu list from one parsed table resource,
 * switches screens by id, lays out rows, handles navigation and confirm input, animates
 * transitions and scrolling, and paints each screen. loadScreenTables and initFont must run before
 * attachGameState, and all three must run before enterScreen or paint, since those read the
 * tables, the static font and the game state. enterScreen, reached through showScreenSafe, points
 * the current-list arrays at one list and may build a LevelView from a layout resource. paint then
 * draws either that 3D view with labels on its bodies, a flat banded list, or scrolling text, and
 * it also handles pointer input. updateAnimation advances the timers each frame and runs the
 * deferred confirm, back and level launch that the input methods arm through transitionState,
 * transitionTimer and pendingTimer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row 0 of every table is a header. Its id is the screen id that enterScreen and the lookups
 * match, its type and parameter steer handleSelect and goBack, and loadScreenTables always marks
 * it hidden, so row loops and visible positions start at 1. The constructor publishes the object
 * through the static instance.
 */
public final class GameScreen {

    /**
     * Plain fill for frames with no background. The three bar colours that follow are what
     * fillBands receives as fill, outer stripe and inner stripe, for list bands and for the story
     * panel.
     */
    public static final int COLOR_BG = 0x22B100;
    public static final int COLOR_BAR1 = 0xF26522;
    public static final int COLOR_BAR2 = 0xFFD100;
    public static final int COLOR_BAR3 = 0xBE9C00;

    /**
     * Copied from GameScreen2 by attachGameState. They are static, so every drawing helper,
     * including the static fillBands, uses the size of the last attached screen.
     */
    private static int screenHeight;
    /**
     * Upper bound for the magnitude of scrollSpeed in updateAnimation. openScreen replaces the
     * initial 15 with screenHeight >> 4, so a 320-pixel screen allows 20.
     */
    private static int maxScrollStep = 15;
    private static int screenWidth;
    private Image udImage;
    Image bgImage;
    int bgHeight;
    /**
     * Background as raw pixels, filled by loadScreenImages once the scaled image has been read
     * out, so that paint can copy it straight into the rasterizer. bgWidth and bgHeight give its
     * size.
     */
    int[] bgPixels;
    int bgWidth;
    /**
     * Number of shown rows in the current list, row 0 excluded. It is the upper end for
     * selectedRow and for drag scrolling.
     */
    int visibleCount;
    /**
     * Wrapped lines of the open text screen, set by openScreen and cleared by clearScreenData. A
     * line may begin with an alignment character or carry an image tag.
     */
    String[] textLines;
    private String[] altLines;
    /**
     * itemIds and the other item arrays are the current list's rows of idTable, typeTable,
     * paramTable, valueTable and labelTable, assigned by enterScreen. They are the same array
     * objects, so a write through one of them changes the table itself.
     */
    short[] itemIds;
    private short[] itemTypes;
    private short[] itemParams;
    private short[] itemValues;
    String[] itemLabels;
    /**
     * Id of the screen shown. The code branches on values below 1000 for menus and above 1000 for
     * scrolling text screens.
     */
    int screenId;
    /**
     * Mode given to enterScreen, or 0 when it was passed a negative one. Screen 600 reads it to
     * choose what its confirm item does, and mode 6 also switches screen 600 to the flat list.
     */
    private int subState;
    int itemIndex;
    private int savedItemIndex;
    /**
     * One-based position among the shown rows, not a table index; getSelectedRowIndex turns it
     * into one.
     */
    private int selectedRow;
    /**
     * Position of the first shown row in the list window. clampScroll and dragging keep
     * selectedRow within scrollRow..scrollRow + visibleRows - 1.
     */
    private int scrollRow;
    private Image cursorImage;
    private Image cursorImageAlt;
    private boolean pendingLayout;
    /**
     * Cursor animation frame passed to drawCursor and drawSelection. A confirm or back transition
     * steps it through 0, 1 and 2.
     */
    private int pulseFrame;
    private int holdCounter;
    /**
     * Four millisecond countdowns that moves and drags set to 250 and that updateAnimation runs
     * down.
     */
    private int[] hintTimers;
    private Image windowImage;
    /**
     * Set by openScreen and cleared when scrolling text reaches its end.
     */
    private boolean listReady;
    private byte touchState;
    private byte direction;
    private int frameCounter;
    private int borderSize;
    private int titleHeight;
    private int panelHeight;
    /**
     * In special mode it makes loadScreenImages load the progress picture once. enterScreen clears
     * it outside special mode.
     */
    boolean loadPending;
    private int headerHeight;
    private int viewHeight;
    private int paddingTop;
    Image listImage;
    static GameScreen instance;
    boolean pendingExit;
    GameScreen2 gameState;
    /**
     * pressTimers[0] restarts on an upward list move and [1] on a downward one. releaseTimers[0]
     * restarts on an upward move while text is open. All count down in updateAnimation.
     */
    private int[] pressTimers;
    private int pageSize;
    private int pageSizeMax;
    private int pageSizeLimit;
    /**
     * Per list and row, 0 hides the row and any value above 0 shows it. loadScreenTables seeds it
     * from the row type, and enterScreen overrides it for certain item ids.
     */
    short[][] visibilityMap;
    private short[][] idTable;
    private short[][] typeTable;
    private short[][] paramTable;
    private short[][] valueTable;
    static BitmapFont font;
    /**
     * Per list, the value that enterScreen restores as selectedRow. It is 1 after loading and, on
     * leaving a screen with a 3D view, becomes the id of the body that was selected.
     */
    int[] lastScreenIds;
    /**
     * Option text table read from menu_s. Labels index it as strings[table][value], and fixed
     * messages are read from rows 15 and 19 to 24.
     */
    String[][] strings;
    private String[][] labelTable;
    /**
     * Lower edge of the list area. drawMapScreen centres its rows on half of it, and only presses
     * above it start a drag.
     */
    private int viewportBottom;
    private int pendingSlide;
    private int slideOffset;
    private int slideVelocity;
    private int scrollAccumulator;
    private String[][] hintTable;
    private boolean showsMap;
    private int minSpacing;
    private int rowHeight;
    private int maxLabelWidth;
    private int scrollVelocity;
    private int scrollSteps;
    private int bounceStart;
    private int bounceLimit;
    private int scrollAccum;
    private int cursorHeight;
    /**
     * 3D view built from a layout resource by enterScreen. It is null on flat-list and special
     * screens and after an out-of-memory retry.
     */
    LevelView mapView;
    /**
     * Page of the level grid on screen 400, kept within 0..mapSelectMax, where mapSelectMax is
     * levelCount / 20.
     */
    private int mapSelectIndex;
    int previousMapIndex;
    private int labelColumnWidth;
    private boolean loadingFlag;
    private int mapSelectMax;
    private String[] subtitleText;
    /**
     * Rank of the first record row on screen 575, kept within 0..64 minus the number of rows
     * shown.
     */
    int recordsOffset;
    private int bottomY;
    private int rightX;
    private int anchorY;
    private int listWidth;
    private int textOffset;
    /**
     * Milliseconds until updateAnimation leaves the screen on its own; -1 when idle.
     */
    private int timerCountdown;
    private int zeroCounter;
    private Image cursorSprite;
    private int subtitleHeight;
    private int subtitleWidth;
    private int dragAccum;
    private int visibleRows;
    private int lastPointerTick;
    private int lastPointerPos;
    private boolean textDragging;
    private boolean dragLocked;
    /**
     * Milliseconds during which arrow presses hold input; while it runs, holdCounter rises to 1.
     */
    private int popupTimer;
    /**
     * Screen left by the last enterScreen; goBack and item 602 return to it.
     */
    private int prevScreenId;
    /**
     * Frame countdown set to 4 by list moves and kept running on text screens.
     */
    private int idleTimer;
    private boolean dragging;
    private boolean needsRedraw;
    /**
     * Bit set for text screens. Bit 4 lets updateAnimation scroll the text, 8 makes drawTextRange
     * draw glyph by glyph, 0x10 changes the easing and the start offset, and 0x20 clamps the
     * scroll range instead of wrapping it. openScreen may swap 4 for 2.
     */
    int textFlags;
    private BitmapFont listFont;
    private int charCounter;
    private int charLimit;
    private int[] releaseTimers;
    private int dragStartPos;
    int scrollPixels = 0;
    /**
     * scrollSpeed is the eased speed and scrollDirection is this frame's input (-1, 0 or 1). The
     * text update clears the direction at its end.
     */
    private int scrollSpeed = 0;
    private int scrollDirection = 0;
    private int rowHeightPx;
    private int animPhase;
    private int animMinY;
    private int animMaxY;
    private int animTopY;
    private int animBottomY;
    /**
     * transitionState is -1 when idle, 1 when a confirm is pending and 2 when a back is pending.
     * transitionTimer is -1 when no transition runs. The list and move input methods return at
     * once while either is not negative.
     */
    private int transitionState;
    private int transitionTimer;
    /**
     * While pendingTimer is not negative, a level launch is counting down in milliseconds and most
     * input methods return early. pendingLevel is the level then passed to setLevel.
     */
    private int pendingLevel;
    private int pendingTimer;
    /**
     * On screen 1500, fadeAlpha moves 12 per frame toward fadeTarget, within 0 to 255.
     */
    private int fadeAlpha;
    private int fadeTarget;
    private int textViewHeight;
    /**
     * Images embedded in the text, with eight ints of metrics per image, taken over from
     * ResourceManager by openScreen. drawRowLabel reads the width at offset 4, the height at 5,
     * the frame at 2 and the offset multipliers at 6 and 7.
     */
    private Image[] spriteSheet;
    private int[] spriteFrames;
    boolean fadeActive;

    /**
     * Only resets the input timers and flags. Tables, font and game state arrive later through
     * loadScreenTables, initFont and attachGameState, which must all run before enterScreen or
     * paint.
     */
    public GameScreen() {
        releaseTimers = new int[]{0, 0};
        pressTimers = new int[]{0, 0};
        direction = 0;
        touchState = 0;
        showsMap = true;
        slideOffset = 0;
        slideVelocity = 0;
        dragging = false;
        idleTimer = 0;
        hintTimers = new int[]{0, 0, 0, 0};
        instance = this;
    }

    /**
     * Back action in two passes. The first call only starts a transition with state 2 and returns.
     * updateAnimation runs the transition and then calls goBack again, which passes the gates and
     * leaves the screen. A running level launch blocks it entirely.
     */
    final void goBack() {
        if (pendingTimer >= 0) {
            return;
        }
        if (transitionState < 0) {
            // On the story screen with its picture fading, aiming the fade at 0 makes
            // updateAnimation hold the transition until the picture has faded out.
            if (screenId == 1500 && fadeActive) {
                fadeTarget = 0;
            }
            transitionTimer = 400;
            transitionState = 2;
            return;
        }
        // A repeated back press while the transition still runs is dropped.
        if (transitionTimer >= 0) {
            return;
        }
        transitionState = -1;
        // Text screens drop their text first. Screen 1200 stays open while pendingExit is set, and
        // leaving 1500 also hands control back to the running game.
        if (screenId > 1000) {
            switch (screenId) {
                case 1200:
                    if (!pendingExit) {
                        clearScreenData();
                        break;
                    }
                    return;
                case 1500:
                    clearScreenData();
                    gameState.inMenu = false;
                    gameState.gameActive = true;
                    gameState.resetInput();
                    gameState.resetCounters();
                    GameScreen2.resetInputState();
                    gameState.advanceDialog();
                    break;
                default:
                    clearScreenData();
                    break;
            }
        }
        // The header row's parameter decides where back goes. Above 0 it is a screen id. Below 0
        // back goes nowhere, except that screen 700 resumes the game. At 0, screen 600 and text
        // screens return to the screen they came from.
        if (itemParams[0] > 0) {
            showScreenSafe(itemParams[0], -1);
            return;
        }
        if (itemParams[0] < 0) {
            if (screenId == 700) {
                gameState.resumeGame();
            }
            return;
        }
        if (screenId == 600 || screenId > 1000) {
            showScreenSafe(prevScreenId, -1);
        }
    }

    /**
     * Left input. It moves the 3D selection to the neighbour findNeighbor gives for (-1, 0), or
     * selects the first body when none is selected. Lists without a view step an option row (type
     * 2 or 3) back by one, unless the header's type is 3.
     */
    final void selectPrevious() {
        if (transitionTimer < 0 && transitionState < 0) {
            gameState.inputEnabled = true;
            if (pendingTimer >= 0) {
                return;
            }
            if (mapView != null) {
                if (mapView.selected != null) {
                    Body n;
                    if ((n = mapView.findNeighbor(mapView.selected, -1, 0)) != null) {
                        mapView.selected = n;
                    }
                    return;
                }
                mapView.selectedIndex = 0;
                mapView.selectNext();
                return;
            }
            if (itemTypes[0] != 3) {
                int row = getSelectedRowIndex();
                if (itemTypes[row] == 2 || itemTypes[row] == 3) {
                    adjustItemValue(itemIndex, row, -1);
                }
            }
        }
    }

    /**
     * Right input, the mirror of selectPrevious: (1, 0) for the neighbour and +1 for the option
     * value.
     */
    final void selectNext() {
        if (transitionTimer < 0 && transitionState < 0) {
            gameState.inputEnabled = true;
            if (pendingTimer >= 0) {
                return;
            }
            if (mapView != null) {
                if (mapView.selected != null) {
                    Body n;
                    if ((n = mapView.findNeighbor(mapView.selected, 1, 0)) != null) {
                        mapView.selected = n;
                    }
                    return;
                }
                mapView.selectedIndex = 0;
                mapView.selectNext();
                return;
            }
            if (itemTypes[0] != 3) {
                int row = getSelectedRowIndex();
                if (itemTypes[row] == 2 || itemTypes[row] == 3) {
                    adjustItemValue(itemIndex, row, 1);
                }
            }
        }
    }

    /**
     * Fills a full-width band of height h at top, then paints two stripes at each edge. The outer
     * one is (border / 3) * 2 and the inner one takes the rest, never thinner than 1: border 9
     * gives 6 and 3, border 2 gives 0 and 2. The clip is reset to the whole screen and left so.
     */
    private static void fillBands(Graphics g, int top, int h, int border, int fillColor, int outerColor, int innerColor) {
        int outer = border / 3 << 1;
        int inner;
        if ((inner = border - outer) < 1) {
            inner = 1;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(fillColor);
        g.fillRect(0, top, screenWidth, h);
        g.setColor(outerColor);
        g.fillRect(0, top, screenWidth, outer);
        g.fillRect(0, top + h - outer, screenWidth, outer);
        g.setColor(innerColor);
        g.fillRect(0, top + outer, screenWidth, inner);
        g.fillRect(0, top + h - outer - inner, screenWidth, inner);
    }

    /**
     * Draws the subtitle lines centred vertically on y, one line height plus 4 apart. They are
     * clipped to subtitleHeight, so lines past it are cut off and the loop ends. A translucent box
     * goes behind them when showsBackdrop is set. Exceptions are swallowed, so a bad line ends the
     * drawing silently.
     */
    private void drawSubtitle(Graphics g, int y) {
        try {
            int lineH = font.getLineHeight() + 4;
            int totalH = subtitleText.length * lineH;
            int top = y - (totalH >> 1);
            int left = screenWidth - subtitleWidth >> 1;
            if (GameScreen2.showsBackdrop) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int boxW = subtitleWidth + 2;
                GameScreen2.fillTranslucent(g, left + (subtitleWidth >> 1) - (boxW >> 1), y - 1 - (totalH >> 1), boxW,
                        totalH, 0, 128);
            }
            // Shares textViewHeight with the text screens; here it takes the subtitle's height.
            textViewHeight = subtitleHeight;
            int lineY = top + 1;
            int anchor = 0;
            g.setClip(left, top, subtitleWidth, subtitleHeight + 1);
            for (int i = 0; i < subtitleText.length; i++) {
                if (lineY > top - lineH) {
                    boolean hasPrefix = false;
                    int x = left;
                    char c = '\0';
                    try {
                        // An empty line throws here and is then drawn as plain, left-aligned text.
                        c = subtitleText[i].charAt(0);
                    } catch (Exception e) {
                    }
                    // a leading '/' or '|' selects the alignment and is not drawn
                    switch (c) {
                        case '/':
                            anchor = 8;
                            x = GameScreen2.screenWidth - (left << 1);
                            hasPrefix = true;
                            break;
                        case '|':
                            anchor = 1;
                            x = left + (subtitleWidth >> 1);
                            hasPrefix = true;
                            break;
                        default:
                            break;
                    }
                    if (hasPrefix) {
                        // Start index 1 skips the prefix character; 0x10 adds Graphics.TOP to the
                        // chosen horizontal anchor.
                        drawTextRange(g, subtitleText[i], 1, subtitleText[i].length() - 1, x, lineY, anchor | 0x10);
                    } else {
                        drawLabel(g, subtitleText[i], x, lineY, 20);
                    }
                }
                if ((lineY += lineH) > top + subtitleHeight) {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the current list as a centred band of labels without a 3D view; it is used for screen
     * 600 in mode 6 and in special mode. It turns scrollRow into a table index, draws the band,
     * the framed highlight, the labels and the cursor, hit-tests each row for pointer input, and
     * then turns vertical drags into scrolling.
     */
    private void drawMapScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int count = 0;
        int first = scrollRow;
        int limit = scrollRow;
        // Turns position scrollRow into a table index. Each hidden row before it pushes both the
        // index and the loop bound one further, and the loop below skips hidden rows at the index.
        // With visibility 0,1,0,1,1 and scrollRow 2, the index moves from 2 to 3.
        for (int i = 1; i < limit; i++) {
            if (visibilityMap[itemIndex][i] == 0) {
                first++;
                limit++;
            }
        }
        for (; visibilityMap[itemIndex][first] == 0; first++) {
        }
        int start = first;
        // count ends at the number of rows to draw: at most visibleRows, and at most the rows left
        // from first.
        for (int i = first; i < itemLabels.length; i++) {
            count++;
            if (count >= visibleRows) {
                break;
            }
        }
        // Falls back to the cursor images of the game's level view, and then to those of this
        // screen's view, when none were loaded for this screen.
        Image cursor = cursorImage;
        Image cursorAlt = cursorImageAlt;
        if (cursor == null && gameState.levelView != null) {
            cursor = gameState.levelView.cursorImage;
        }
        if (cursor == null && mapView != null) {
            cursor = mapView.cursorImage;
        }
        if (cursorAlt == null && gameState.levelView != null) {
            cursorAlt = gameState.levelView.cursorAimImage;
        }
        if (cursorAlt == null && mapView != null) {
            cursorAlt = mapView.cursorAimImage;
        }
        int spriteH = 0;
        if (cursorSprite != null) {
            spriteH = cursorSprite.getHeight();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int row = 0;
        int step = cursorHeight;
        // Centres count rows, spaced step apart, on viewportBottom / 2. viewportBottom 320, count
        // 5 and step 30 put the first row at 100 and the last at 220.
        int firstY = 0 + (viewportBottom - (count - 1) * step >> 1);
        int centerX = screenWidth >> 1;
        // Highlight box size: the widest label plus two space widths across, and one and a half
        // line heights less 2 high.
        int boxW = maxLabelWidth + (font.charWidth(' ') << 1);
        int boxH = font.getLineHeight() + (font.getLineHeight() >> 1) - 2;
        int hitH = spriteH;
        int hitW = boxW;
        // The band is one step taller than the rows and shares their centre. The border,
        // (cursorHeight / 4) * 3 / 2, is 9 for a cursor height of 24.
        int bandH = count * step + step;
        fillBands(g, 0 + (viewportBottom >> 1) - (bandH >> 1), bandH, (cursorHeight >> 2) * 3 >> 1, COLOR_BAR1,
                COLOR_BAR2, COLOR_BAR3);
        for (int r = start; r < itemLabels.length; r++) {
            if (visibilityMap[itemIndex][r] > 0) {
                int rowY = firstY + step * row;
                if (row == selectedRow - scrollRow) {
                    // framed highlight built from the corners and edges of the sprite
                    try {
                        Image frame = cursorSprite;
                        int top = rowY - (boxH >> 1);
                        int left = centerX - (boxW >> 1);
                        int width = frame.getWidth();
                        int height = frame.getHeight();
                        int cornerW = width >> 1;
                        int cornerH = height >> 2;
                        int edgeW = width >> 2;
                        int edgeH = height >> 2;
                        int bottomOffset = cornerH * 3;
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.setColor(0xff000000 | 200 << 16 | 0x4000);
                        g.fillRect(left + cornerW, top + cornerH, boxW - (cornerW << 1), boxH - (cornerH << 1));
                        drawImagePart(g, frame, left, top, 20, cornerW, cornerH, 0, 0);
                        drawImagePart(g, frame, left + boxW, top, 24, cornerW, cornerH, -cornerW, 0);
                        drawImagePart(g, frame, left, top + boxH, 36, cornerW, cornerH, 0, -bottomOffset);
                        drawImagePart(g, frame, left + boxW, top + boxH, 40, cornerW, cornerH, -cornerW, -bottomOffset);
                        int innerLeft = left + edgeW;
                        int innerTop = top + edgeH;
                        int innerRight = left + boxW - edgeW;
                        int innerBottom = top + boxH - edgeH;
                        g.setClip(innerLeft, top, innerRight - innerLeft, boxH);
                        // Top and bottom edges repeat the sprite section a quarter in from the
                        // left, in steps of cornerW; the clip stops them at the inner right end.
                        for (int x = innerLeft; x < innerRight; x += cornerW) {
                            drawImagePart(g, frame, x, top, 20, cornerW, cornerH, -edgeW, 0);
                            drawImagePart(g, frame, x, top + boxH, 36, cornerW, cornerH, -edgeW, -cornerH);
                        }
                        g.setClip(left, innerTop, boxW, innerBottom - innerTop);
                        for (int y = innerTop; y < innerBottom; y += cornerH) {
                            drawImagePart(g, frame, left, y, 20, cornerW, cornerH, 0, -edgeH);
                            drawImagePart(g, frame, left + boxW, y, 24, cornerW, cornerH, -cornerW, -edgeH);
                        }
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    } catch (Exception e) {
                    }
                }
                int textW = screenWidth;
                int textH = font.getLineHeight() << 1;
                ImageUtils.drawClippedText(g, font, itemLabels[r], centerX - (textW >> 1), rowY - (textH >> 1), textW,
                        textH, false, centerX, rowY, 3);
                if (row == selectedRow - scrollRow) {
                    try {
                        LevelView.drawCursor(g, cursor, cursorAlt, null, centerX + (boxW >> 1) - (cursor.getWidth() >> 2),
                                rowY, pulseFrame, false);
                    } catch (Exception e) {
                    }
                }
                // Hovering a row selects it, and releasing on it also acts. Rows other than option
                // rows post key code 53 to handleKey. Option rows post 52 when released left of
                // centre and 54 otherwise. releaseUsed marks the release as consumed.
                if (GameScreen2.inRect(centerX - (hitW >> 1), rowY - (hitH >> 1), hitW, hitH)) {
                    selectedRow = row + scrollRow;
                    resetScrollBounce();
                }
                if (GameScreen2.pointerReleased(centerX - (hitW >> 1), rowY - (hitH >> 1), hitW, hitH)) {
                    selectedRow = row + scrollRow;
                    resetScrollBounce();
                    GameScreen2.requestRedraw();
                    int selected = getSelectedRowIndex();
                    if (itemTypes[selected] != 2 && itemTypes[selected] != 3) {
                        gameState.lastKey = 53;
                        gameState.handleKey(53);
                        GameScreen2.releaseUsed = true;
                    } else if (GameScreen2.pointerX < centerX) {
                        gameState.lastKey = 52;
                        gameState.handleKey(52);
                        GameScreen2.releaseUsed = true;
                    } else {
                        gameState.lastKey = 54;
                        gameState.handleKey(54);
                        GameScreen2.releaseUsed = true;
                    }
                }
                row++;
                if (row >= visibleRows) {
                    break;
                }
            }
        }
        if (subtitleText != null) {
            drawSubtitle(g, firstY >> 1);
        }
        // Drag scrolling, used when rows overflow the window. A press records the position and
        // arms dragging if it lands above viewportBottom; each later frame adds the movement.
        // Every rowHeight of movement moves scrollRow by one, at most once a frame, within
        // 1..visibleCount - visibleRows + 1, and pulls selectedRow back into the window. With
        // rowHeight 18, 40 pixels of downward movement take scrollRow back by two and keep 4.
        if (visibleRows < visibleCount && GameScreen2.pointerEnabled) {
            int threshold = rowHeight;
            int delta = 0;
            if (GameScreen2.pointerDown) {
                lastPointerTick = GameScreen2.pointerPos;
                dragAccum = 0;
                dragging = GameScreen2.inRect(0, 0, screenWidth, viewportBottom);
            } else {
                delta = GameScreen2.pointerPos - lastPointerTick;
                lastPointerTick = GameScreen2.pointerPos;
            }
            if (dragging) {
                dragAccum += delta;
                if (dragAccum > threshold) {
                    dragAccum -= threshold;
                    scrollRow--;
                    if (scrollRow < 1) {
                        scrollRow = 1;
                    }
                    if (selectedRow > scrollRow + visibleRows - 1) {
                        selectedRow = scrollRow + visibleRows - 1;
                    }
                }
                if (dragAccum < -threshold) {
                    dragAccum += threshold;
                    scrollRow++;
                    if (scrollRow > visibleCount - (visibleRows - 1)) {
                        scrollRow = visibleCount - (visibleRows - 1);
                    }
                    if (selectedRow < scrollRow) {
                        selectedRow = scrollRow;
                    }
                }
            }
        }
    }

    /**
     * Screen 575, the records table. It renders the 3D view, labels its fixed bodies, and fills
     * each front body with one rank: the number; the saved name, or the strings[24][0] placeholder
     * past the saved count; and the score on the right. Ranks start at recordsOffset.
     */
    private void drawMenuScreen(Graphics g) {
        mapView.projectAll(Rasterizer.current);
        GameScreen2.drawFrameBuffer(g, Rasterizer.current);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (mapView.mainObject != null) {
            Body object = mapView.mainObject;
            int centerX = mapView.screenX(object);
            int centerY = mapView.screenY(object);
            int objW = LevelView.widthOf(object);
            int objH = LevelView.heightOf(object);
            ImageUtils.drawClippedText(g, font, strings[20][0], centerX - (objW >> 1), centerY - (objH >> 1), objW,
                    objH, false, centerX, centerY, 3);
        }
        if (mapView.edgeObject != null) {
            Body object = mapView.edgeObject;
            int centerX = mapView.screenX(object);
            int centerY = mapView.screenY(object);
            int objW = LevelView.widthOf(object);
            int objH = LevelView.heightOf(object);
            ImageUtils.drawClippedText(g, font, strings[22][0], centerX - (objW >> 1), centerY - (objH >> 1), objW,
                    objH, false, centerX, centerY, 3);
        }
        if (mapView.edgeObject2 != null) {
            Body object = mapView.edgeObject2;
            int centerX = mapView.screenX(object);
            int centerY = mapView.screenY(object);
            int objW = LevelView.widthOf(object);
            int objH = LevelView.heightOf(object);
            ImageUtils.drawClippedText(g, font, strings[22][1], centerX - (objW >> 1), centerY - (objH >> 1), objW,
                    objH, false, centerX, centerY, 3);
        }
        int rank = recordsOffset;
        if (mapView.frontObjects != null) {
            for (int i = 0; i < mapView.frontObjects.length; i++) {
                Body object = mapView.frontObjects[i];
                int pad = font.charWidth(' ');
                int centerX = mapView.screenX(object);
                int centerY = mapView.screenY(object);
                int objW = LevelView.widthOf(object) - pad;
                String prefix = "" + (rank + 1) + ". ";
                String name;
                if (rank < GameScreen2.recordCounts[0]) {
                    name = prefix + GameScreen2.recordNames[0][rank];
                } else {
                    name = prefix + strings[24][0];
                }
                String score = "" + GameScreen2.levelScores[0][rank];
                int nameW = font.stringWidth(name);
                int scoreW = font.stringWidth(score);
                // A long name is cut to the longest prefix narrower than the room left beside the
                // score and the dots, and then gets "...". If not even one character fits, the
                // name is left whole.
                if (nameW + scoreW > objW - (font.charWidth(' ') >> 1)) {
                    int maxW = objW - scoreW - (font.charWidth(' ') >> 1) - font.stringWidth("...");
                    for (int k = name.length() - 1; k > 0; k--) {
                        if (font.stringWidth(name.substring(0, k)) < maxW) {
                            name = name.substring(0, k) + "...";
                            break;
                        }
                    }
                }
                // Anchor 6 is LEFT | VCENTER at the body's left edge; anchor 10 is RIGHT | VCENTER
                // at its right edge.
                font.drawString(g, name, centerX - (objW >> 1), centerY, 6);
                font.drawString(g, score, centerX - (objW >> 1) + objW, centerY, 10);
                rank++;
            }
        }
        mapView.drawSelection(g, pulseFrame, false);
    }

    private void drawTextLines(Graphics g, int x, int y, int w, int h) {
        int count = textLines.length;
        textViewHeight = h;
        int baseY = y + h - (listFont.getLineHeight() >> 1);
        int lineY = baseY - (scrollPixels - rowHeightPx);
        g.setClip(x, y, w, h + 2);
        try {
            int end = count;
            if (end > textLines.length) {
                end = textLines.length;
            }
            for (int i = 0; i < end; i++) {
                drawRowLabel(g, x, lineY, x, w, y, h, textLines[i]);
                lineY += rowHeightPx;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws one line. A leading '/' or '|' anchors it to the right edge or the centre of the width
     * and is not drawn. A line with a parsable <n> tag whose image exists draws only that image
     * frame, centred on the line, and no text. A bad number or index leaves the line as text.
     */
    private void drawRowLabel(Graphics g, int x, int y, int left, int width, int top, int height, String line) {
        int lineH = listFont.getLineHeight();
        int anchor = 0;
        int imageIndex = 0;
        Image image = null;
        boolean hasPrefix = false;
        char c = '\0';
        try {
            c = line.charAt(0);
        } catch (Exception e) {
        }
        // "<n>" in a line refers to an embedded image
        int open = line.indexOf("<", 0);
        int close = line.indexOf(">", 0);
        if (open >= 0 && close >= 0) {
            try {
                imageIndex = Integer.parseInt(line.substring(open + 1, close));
                image = spriteSheet[imageIndex];
            } catch (Exception e) {
                image = null;
            }
        }
        switch (c) {
            case '/':
                anchor = 8;
                x = left + width;
                hasPrefix = true;
                break;
            case '|':
                anchor = 1;
                x = left + (width >> 1);
                hasPrefix = true;
                break;
            default:
                break;
        }
        if (image != null) {
            // Metrics for image n start at n * 8. With the values openScreen sets, offset 6 is -1
            // and offset 7 is 0, so frame f shows the slice starting f * frameW pixels from the
            // left.
            int base = imageIndex << 3;
            int frameW = spriteFrames[base + 4];
            int frameH = spriteFrames[base + 5];
            int offsetX = spriteFrames[base + 2] * frameW * spriteFrames[base + 6];
            int offsetY = spriteFrames[base + 2] * frameH * spriteFrames[base + 7];
            int centerY;
            // The frame is drawn only while it overlaps the area vertically.
            if ((centerY = y + (listFont.getLineHeight() >> 1)) - (frameH >> 1) < top + height
                    && centerY + (frameH >> 1) > top) {
                if (hasPrefix) {
                    drawImagePart(g, image, x, y + (listFont.getLineHeight() >> 1), anchor | 2, frameW, frameH,
                            offsetX, offsetY);
                    return;
                }
                drawImagePart(g, image, x, y + (listFont.getLineHeight() >> 1), 6, frameW, frameH, offsetX, offsetY);
            }
            return;
        }
        // Text is drawn only when its top lies inside the area or less than one line above it.
        if (y < top + height && y > top - lineH) {
            if (hasPrefix) {
                drawTextRange(g, line, 1, line.length() - 1, x, y, anchor | 0x10);
                return;
            }
            drawLabel(g, line, x, y, 20);
        }
    }

    /**
     * Cycles an option row by delta through the strings of its table, wrapping at both ends: with
     * three strings, 2 + 1 becomes 0 and 0 - 1 becomes 2. A type 3 row stores the value in the row
     * it links to, while the new text goes into this row's label. Other types are ignored.
     */
    private void adjustItemValue(int list, int row, int delta) {
        if (typeTable[list][row] != 2 && typeTable[list][row] != 3) {
            return;
        }
        int targetList = list;
        int targetRow = row;
        if (typeTable[list][row] == 3) {
            // the parameter links to another table entry: low byte row, high byte list
            short link = paramTable[list][row];
            targetRow = link & 0xff;
            targetList = link >> 8;
        }
        // The string table index is the target row's parameter, read before the value changes.
        short table = paramTable[targetList][targetRow];
        valueTable[targetList][targetRow] += delta;
        if (valueTable[targetList][targetRow] >= strings[table].length) {
            valueTable[targetList][targetRow] = 0;
        }
        if (valueTable[targetList][targetRow] < 0) {
            valueTable[targetList][targetRow] = (short) (strings[table].length - 1);
        }
        labelTable[list][row] = strings[table][valueTable[targetList][targetRow]];
        gameState.refreshRow(row);
    }

    /**
     * Paints a frame in three stages: the background, the content chosen by screenId, and touch
     * handling for the selectable bodies of the 3D view. Pointer input is handled during painting,
     * so hit tests use this frame's layout.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // In special mode the game draws its own frame first, and the menu content is drawn over
        // it.
        if (GameScreen2.inSpecialMode) {
            gameState.drawGame(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (screenId == 600 && subState == 6 || screenId == 890) {
            if (bgImage != null) {
                if (screenHeight < bgImage.getHeight()) {
                    int distance = 0;
                    int total = 0;
                    if (mapView != null) {
                        // originY and the scroll bounds are shifted right by 16 to whole units
                        // before use.
                        distance = (mapView.originY >> 16) - (mapView.scrollMax >> 16);
                        total = mapView.scrollMin - mapView.scrollMax >> 16;
                    }
                    int offset = 0;
                    if (total != 0) {
                        offset = (bgImage.getHeight() - screenHeight) * distance / total;
                    }
                    g.drawImage(bgImage, screenWidth >> 1, screenHeight + offset, 33);
                } else {
                    g.drawImage(bgImage, screenWidth >> 1, screenHeight >> 1, 3);
                }
            } else {
                g.setColor(COLOR_BG);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else if (bgPixels != null) {
            int offsetY = bgHeight - screenHeight >> 1;
            if (screenHeight < bgHeight) {
                int distance = 0;
                int total = 0;
                if (mapView != null) {
                    distance = (mapView.originY >> 16) - (mapView.scrollMax >> 16);
                    total = mapView.scrollMin - mapView.scrollMax >> 16;
                }
                int offset = 0;
                if (total != 0) {
                    offset = (bgHeight - screenHeight) * distance / total;
                }
                offsetY = offset - bgHeight + screenHeight;
            }
            Rasterizer.current.copyPixels(bgPixels, bgWidth, bgHeight, offsetY, COLOR_BG);
        } else {
            Rasterizer.current.clearPixels(COLOR_BG);
        }

        if (screenId < 1000) {
            switch (screenId) {
                // Level grid: level numbers over the row bodies, the main label, and slot bodies
                // with a nonzero id labelled with strings[21][0] and that id.
                case 400: {
                    if (Rasterizer.current != null && mapView != null) {
                        mapView.projectAll(Rasterizer.current);
                        GameScreen2.drawFrameBuffer(g, Rasterizer.current);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (mapView.rowObjects != null) {
                            for (int i = 0; i < mapView.rowObjects.length; i++) {
                                Body object = mapView.rowObjects[i];
                                int centerX = mapView.screenX(object);
                                int centerY = mapView.screenY(object);
                                font.drawString(g, "" + object.id, centerX, centerY, 3);
                            }
                        }
                        if (mapView.mainObject != null) {
                            Body object = mapView.mainObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, strings[20][0], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        if (mapView.slotObjects != null) {
                            for (int i = 0; i < mapView.slotObjects.length; i++) {
                                Body object;
                                if ((object = mapView.slotObjects[i]).id != 0) {
                                    int centerX = mapView.screenX(object);
                                    int centerY = mapView.screenY(object);
                                    int objW = LevelView.widthOf(object);
                                    int objH = LevelView.heightOf(object);
                                    ImageUtils.drawClippedText(g, font, strings[21][0] + " " + object.id,
                                            centerX - (objW >> 1), centerY - (objH >> 1), objW, objH, false, centerX,
                                            centerY, 3);
                                }
                            }
                        }
                        mapView.drawSelection(g, pulseFrame, false);
                    }
                    break;
                }
                case 575:
                    drawMenuScreen(g);
                    break;
                case 810:
                case 820: {
                    // A release anywhere confirms these result screens as key 53.
                    if (GameScreen2.pointerReleased(0, 0, screenWidth, screenHeight)) {
                        gameState.handleKey(53);
                        GameScreen2.releaseUsed = true;
                        GameScreen2.requestRedraw();
                        GameScreen2.resetInputState();
                    }
                    if (windowImage != null) {
                        g.drawImage(windowImage, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    // Centres the menu lines on the screen, shifted down inside the window. Line
                    // height 16, three lines and a 200-pixel window give span 32 and offset 100 -
                    // 40 = 60.
                    if (gameState.menuLines != null) {
                        int offset = 0;
                        int span = (gameState.menuLines.length - 1) * font.getLineHeight();
                        if (windowImage != null) {
                            offset = (windowImage.getHeight() >> 1)
                                    - (font.getLineHeight() * (2 + gameState.menuLines.length) >> 1);
                        }
                        for (int k = 0; k < gameState.menuLines.length; k++) {
                            font.drawString(g, gameState.menuLines[k], screenWidth >> 1,
                                    (screenHeight >> 1) + offset - (span >> 1) + k * font.getLineHeight(), 3);
                        }
                    }
                    break;
                }
                case 890:
                    if (subtitleText != null) {
                        drawSubtitle(g, screenHeight >> 1);
                    }
                    break;
                // Screen 600 in mode 6 and special mode draw the flat list. All other screens
                // render the 3D menu with labels on its marked bodies.
                default:
                    if (screenId == 600 && subState == 6) {
                        drawMapScreen(g);
                        break;
                    }
                    if (GameScreen2.inSpecialMode) {
                        drawMapScreen(g);
                        break;
                    }
                    if (Rasterizer.current != null && mapView != null) {
                        if (mapView.headCopies != null) {
                            // Head copies up to the value of item 306 of screen 300, plus one,
                            // take the head texture coordinates, and the rest take those of the
                            // tails; with music off, none take the head coordinates. A neck copy
                            // keeps its own coordinates only at the index stored in item 302.
                            int lit = getItemValue(300, 306) + 1;
                            if (GameScreen2.musicSetting == 0) {
                                lit = 0;
                            }
                            for (int a = 0; a < mapView.headCopies.length; a++) {
                                if (a < lit) {
                                    mapView.headCopies[a].uv = mapView.headObjects[a].uv;
                                } else {
                                    mapView.headCopies[a].uv = mapView.tailObjects[a].uv;
                                }
                            }
                        }
                        if (mapView.neckCopies != null) {
                            int sel = getItemValue(300, 302);
                            for (int a = 0; a < mapView.neckCopies.length; a++) {
                                if (a == sel) {
                                    mapView.neckCopies[a].uv = mapView.neckObjects[a].uv;
                                } else {
                                    mapView.neckCopies[a].uv = mapView.tailCopies[a].uv;
                                }
                            }
                        }
                        mapView.projectAll(Rasterizer.current);
                        GameScreen2.drawFrameBuffer(g, Rasterizer.current);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (mapView.menuObject != null) {
                            Body object = mapView.menuObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, itemLabels[0], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        if (mapView.mainObject != null) {
                            Body object = mapView.mainObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, strings[20][0], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        if (mapView.markerObject2 != null) {
                            Body object = mapView.markerObject2;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, strings[20][2], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        if (mapView.markerObject != null) {
                            Body object = mapView.markerObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, strings[20][3], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        if (mapView.sideObject != null) {
                            Body object = mapView.sideObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, strings[20][1], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        // Visible rows are walked from the last down to row 1, and each takes the
                        // next front body, so frontObjects[0] carries the last visible row. There
                        // must be at least as many front bodies as visible rows.
                        if (showsMap && mapView.frontObjects != null) {
                            short[] visible = visibilityMap[itemIndex];
                            int slot = 0;
                            for (int c = visible.length - 1; c > 0; c--) {
                                if (visible[c] != 0) {
                                    Body object = mapView.frontObjects[slot++];
                                    int centerX = mapView.screenX(object);
                                    int centerY = mapView.screenY(object);
                                    int objW = LevelView.widthOf(object);
                                    int objH = LevelView.heightOf(object);
                                    ImageUtils.drawClippedText(g, font, itemLabels[c], centerX - (objW >> 1),
                                            centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                                }
                            }
                        }
                        mapView.drawSelection(g, pulseFrame, false);
                        // On these screens a drag moves the selection instead of scrolling. Each
                        // rowHeight of downward movement picks the neighbour findNeighbor gives
                        // for (0, 1), and upward movement picks the one for (0, -1).
                        if (GameScreen2.pointerEnabled) {
                            int threshold = rowHeight;
                            int delta = 0;
                            if (GameScreen2.pointerDown) {
                                lastPointerTick = GameScreen2.pointerPos;
                                dragAccum = 0;
                                dragging = GameScreen2.inRect(0, 0, screenWidth, viewportBottom);
                            } else {
                                delta = GameScreen2.pointerPos - lastPointerTick;
                                lastPointerTick = GameScreen2.pointerPos;
                            }
                            if (dragging) {
                                dragAccum += delta;
                                if (dragAccum > threshold) {
                                    dragAccum -= threshold;
                                    if (mapView.selected != null) {
                                        Body n;
                                        if ((n = mapView.findNeighbor(mapView.selected, 0, 1)) != null) {
                                            mapView.selected = n;
                                        }
                                    } else {
                                        mapView.selectedIndex = 0;
                                        mapView.selectNext();
                                    }
                                }
                                if (dragAccum < -threshold) {
                                    dragAccum += threshold;
                                    if (mapView.selected != null) {
                                        Body n;
                                        if ((n = mapView.findNeighbor(mapView.selected, 0, -1)) != null) {
                                            mapView.selected = n;
                                        }
                                    } else {
                                        mapView.selectedIndex = 0;
                                        mapView.selectNext();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        } else if (screenId > 1000) {
            switch (screenId) {
                // Story screen. A release confirms. The optional picture sits above the text
                // panel, and both are centred as one block. With screen 320, panel 150, border 9
                // and a 200-pixel picture, the picture is cut to 161 and panelTop is 170.
                case 1500: {
                    if (GameScreen2.pointerReleased(0, 0, screenWidth, screenHeight)) {
                        gameState.handleKey(53);
                        GameScreen2.releaseUsed = true;
                        GameScreen2.requestRedraw();
                        GameScreen2.resetInputState();
                    }
                    String title = gameState.titleText;
                    int panelTop = (screenHeight >> 1) - (panelHeight >> 1);
                    if (listImage != null) {
                        int imageH = listImage.getHeight();
                        int used = borderSize + panelHeight;
                        if (screenHeight - used < imageH) {
                            imageH = screenHeight - used;
                        }
                        int totalH = imageH + panelHeight + borderSize;
                        panelTop = (screenHeight - totalH >> 1) + imageH + borderSize;
                        fillBands(g, panelTop - imageH - borderSize, imageH + (borderSize << 1), borderSize,
                                COLOR_BAR1, COLOR_BAR2, COLOR_BAR3);
                        g.setClip(0, panelTop - imageH, screenWidth, imageH);
                        g.drawImage(listImage, screenWidth >> 1, panelTop, 33);
                        // While the fade runs, the translucent box over the picture is given 255 -
                        // fadeAlpha, which falls to 0 as fadeAlpha reaches 255.
                        if (fadeActive) {
                            GameScreen2.fillTranslucent(g, (screenWidth >> 1) - (listImage.getWidth() >> 1),
                                    panelTop - imageH, listImage.getWidth(), imageH, 0, 255 - fadeAlpha);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    fillBands(g, panelTop, panelHeight, borderSize, COLOR_BAR1, COLOR_BAR2, COLOR_BAR3);
                    // Text starts below the title, the top border and half the padding.
                    int textTop = panelTop + titleHeight + borderSize + (paddingTop >> 1);
                    if (title != null) {
                        font.drawString(g, title, screenWidth >> 1, panelTop + (titleHeight >> 1) + borderSize, 3);
                    }
                    int textW = listWidth;
                    int textLeft = screenWidth - textW >> 1;
                    g.setClip(textLeft, textTop, textW, viewHeight);
                    drawTextLines(g, textLeft, textTop, textW, viewHeight);
                    break;
                }
                default:
                    // Other text screens draw their text inside the screen rectangle of the
                    // layout's first body: listWidth wide and the body's height less one line
                    // high. Screen 1200 draws the splash over it.
                    if (Rasterizer.current != null && mapView != null) {
                        mapView.projectAll(Rasterizer.current);
                        GameScreen2.drawFrameBuffer(g, Rasterizer.current);
                        if (mapView.mainObject != null) {
                            Body object = mapView.mainObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, strings[20][0], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        if (mapView.menuObject != null) {
                            Body object = mapView.menuObject;
                            int centerX = mapView.screenX(object);
                            int centerY = mapView.screenY(object);
                            int objW = LevelView.widthOf(object);
                            int objH = LevelView.heightOf(object);
                            ImageUtils.drawClippedText(g, font, itemLabels[0], centerX - (objW >> 1),
                                    centerY - (objH >> 1), objW, objH, false, centerX, centerY, 3);
                        }
                        Body object = mapView.firstObject;
                        int w = listWidth;
                        int h = LevelView.heightOf(object) - font.getLineHeight();
                        int top = mapView.screenY(mapView.firstObject) - (h >> 1);
                        int bottom = mapView.screenY(mapView.firstObject) + (h >> 1);
                        int x = mapView.screenX(mapView.firstObject) - (w >> 1);
                        int y = top;
                        w = listWidth;
                        h = bottom - top;
                        g.setClip(x, y, w, h);
                        drawTextLines(g, x, y, w, h);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        mapView.drawSelection(g, pulseFrame, false);
                    }
                    if (screenId == 1200) {
                        gameState.drawSplash(screenWidth, screenHeight);
                    }
                    break;
            }
        }
        // Touch pass over bodies that have a material and flag 768. Ids 20 and 21 act as arrows
        // while pressed: they set scrollDirection on text screens and step the list on menus.
        // Other bodies are selected when touched over. Releasing on any of them selects it,
        // confirms as key 53 and ends the pass.
        if (GameScreen2.touchScreen && mapView != null) {
            ObjectList objects = mapView.objectList;
            for (int i = 0; i < objects.bodyCount; i++) {
                Body object;
                if ((object = objects.bodies[i]).materialIndex >= 0 && object.hasFlag(768)) {
                    if (object.id != 21 && object.id != 20) {
                        if (GameScreen2.touchOver(mapView, object)) {
                            mapView.selected = object;
                            mapView.selectedIndex = object.index;
                        }
                    } else if (GameScreen2.touchDown(mapView, object)) {
                        if (screenId > 1000) {
                            if (object.id == 20) {
                                scrollDirection = -1;
                            }
                            if (object.id == 21) {
                                scrollDirection = 1;
                            }
                        } else {
                            if (object.id == 21) {
                                scrollUpNav(true);
                            }
                            if (object.id == 20) {
                                scrollDownNav(true);
                            }
                        }
                    }
                    if (GameScreen2.touchUp(mapView, object)) {
                        mapView.selected = object;
                        mapView.selectedIndex = object.index;
                        gameState.handleKey(53);
                        GameScreen2.releaseUsed = true;
                        GameScreen2.requestRedraw();
                        break;
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a w by h window of the image. The window's top-left comes from (x, y) and the Graphics
     * anchor bits in flag. The image is placed at the window's corner plus (x0, y0), so negative
     * offsets show later parts of a sheet. The window is intersected with the current clip, which
     * is restored afterwards.
     */
    static final void drawImagePart(Graphics g, Image image,
            int x, int y, int flag,
            int w, int h,
            int x0, int y0) {

        if (image == null) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int localX = 0;
        int localY = 0;

        // The anchor bits follow the MIDP Graphics constants: BOTTOM and RIGHT move the corner by
        // a full size, VCENTER and HCENTER by half.
        if ((flag & Graphics.BOTTOM) > 0) {
            localY = 0 - h;
        }

        if ((flag & Graphics.RIGHT) > 0) {
            localX = 0 - w;
        }

        if ((flag & Graphics.VCENTER) > 0) {
            localY -= h >> 1;
        }

        if ((flag & Graphics.HCENTER) > 0) {
            localX -= w >> 1;
        }

        int aX = x + localX;
        int aY = y + localY;

        // Intersects the window with the clip: a 20-wide window at x 5, under a clip starting at
        // 10, becomes 15 wide from 10.
        int mx = aX, my = aY, mw = w, mh = h;

        if (mx < clipX) {
            mw -= clipX - aX;
            mx = clipX;
        }

        if (my < clipY) {
            mh -= clipY - aY;
            my = clipY;
        }

        if (mx + mw > clipX + clipW) {
            mw -= ((mx + mw) - (clipX + clipW));
        }

        if (my + mh > clipY + clipH) {
            mh -= ((my + mh) - (clipY + clipH));
        }

        g.setClip(mx, my, mw, mh);

        g.drawImage(image, aX + x0, aY + y0, Graphics.TOP | Graphics.LEFT);

        g.setClip(clipX, clipY, clipW, clipH);

    }

    /**
     * Sends whole strings through drawTextRange, so typewriter mode applies to them too.
     */
    private void drawLabel(Graphics g, String text, int x, int y, int flags) {
        drawTextRange(g, text, 0, text.length(), x, y, 20);
    }

    /**
     * Without bit 8 of textFlags, the font draws the range in one call. With it, the anchor offset
     * is computed here from the range width less font.baseOffset. Glyphs are then drawn one by one
     * from the top-left corner while charCounter stays at or below charLimit, each glyph adding
     * one.
     */
    private void drawTextRange(Graphics g, String text, int start, int len, int x, int y, int flags) {
        if ((textFlags & 8) == 0) {
            font.drawString(g, text, start, len, x, y, flags);
            return;
        }
        int h = font.getLineHeight();
        int w;
        if ((w = font.stringWidth(text, start, len)) != 0) {
            w -= font.baseOffset;
        }
        int localX = 0;
        int localY = 0;
        if ((flags & Graphics.BOTTOM) > 0) {
            localY = 0 - h;
        }
        if ((flags & Graphics.VCENTER) > 0) {
            localY -= h >> 1;
        }
        if ((flags & Graphics.RIGHT) > 0) {
            localX = 0 - w;
        }
        if ((flags & Graphics.HCENTER) > 0) {
            localX -= w >> 1;
        }
        int aX = x + localX;
        int aY = y + localY;
        // typewriter mode: draw characters one by one up to the current limit
        for (int i = start; i < start + len && charCounter <= charLimit; i++) {
            char c = text.charAt(i);
            font.drawChar(g, c, aX, aY, 20);
            aX += font.charWidth(c);
            charCounter++;
        }
    }

    /**
     * Marks the splash as running, starts it over the screen height ignoring failures, and shows
     * it through showDisplay or showImage depending on withSound.
     */
    private static void showSplash(boolean withSound) {
        GameScreen2.splashState = 1;
        try {
            Splash.begin(0, screenHeight);
        } catch (Exception e) {
        }
        if (withSound) {
            Splash.showDisplay(null);
            return;
        }
        Splash.showImage(null);
    }

    /**
     * Drops the text and embedded images, so text screens draw nothing until openScreen runs
     * again.
     */
    final void clearScreenData() {
        needsRedraw = false;
        textFlags = 0;
        textLines = null;
        spriteFrames = null;
        spriteSheet = null;
    }

    /**
     * Turns selectedRow, a one-based position among shown rows, into a table index by skipping
     * hidden rows, as drawMapScreen does for scrollRow. With visibility 0,0,1,1, position 1
     * becomes index 2. Text screens use the position as it is.
     */
    private int getSelectedRowIndex() {
        int i;
        int j = i = selectedRow;
        if (screenId < 1000) {
            for (int k = 1; k < j; ++k) {
                if (visibilityMap[itemIndex][k] == 0) {
                    ++i;
                    ++j;
                }
            }
            for (; visibilityMap[itemIndex][i] == 0; i++) {
            }
            return i;
        }
        return i;
    }

    /**
     * Finds the list whose header id equals screenId, then the row with itemId from row 1 on, and
     * returns its stored value. Returns -1 when either is missing.
     */
    final int getItemValue(int screenId, int itemId) {
        int list = -1;
        int row = -1;
        for (int k = 0; k < idTable.length; ++k) {
            if (idTable[k][0] == screenId) {
                list = k;
                break;
            }
        }
        if (list < 0) {
            return -1;
        }
        for (int k = 1; k < idTable[list].length; ++k) {
            if (idTable[list][k] == itemId) {
                row = k;
                break;
            }
        }

        if (row < 0) {
            return -1;
        }

        return valueTable[list][row];
    }

    /**
     * Creates the shared font only when both font resources are present. Each call lowers
     * baseOffset by 2 again, so repeated calls keep shifting it. Screens 160 pixels high or less
     * get shadow style 2.
     */
    static void initFont() {
        if (font == null) {
            if (ImageUtils.instance.resourceLength("cf") > 0
                    && ImageUtils.instance.resourceLength("fnt") > 0) {
                font = BitmapFont.create();
            }
        }
        font.shadowStyle = 0;
        font.baseOffset -= 2;
        if (screenHeight <= 160) {
            font.shadowStyle = 2;
        }
    }

    public final void attachGameState(GameScreen2 gameState) {
        this.gameState = gameState;
        screenWidth = GameScreen2.screenWidth;
        screenHeight = GameScreen2.screenHeight;
        pendingTimer = -1;
        transitionTimer = -1;
        transitionState = -1;
        labelColumnWidth = 0;
        int maxW = 0;
        for (int list = 0; list < labelTable.length; ++list) {
            for (int row = 0; row < labelTable[list].length; ++row) {
                int w = font.stringWidth(labelTable[list][row]);
                if (maxW < w) {
                    maxW = w;
                }
            }
        }
        if (labelColumnWidth < maxW) {
            labelColumnWidth = maxW + font.getLineHeight();
            if (labelColumnWidth > screenWidth) {
                labelColumnWidth = screenWidth;
            }
        }

        zeroCounter = 0;
        viewportBottom = screenHeight;
        lastScreenIds[1] = 201;
        if (minSpacing < 1) {
            minSpacing = 1;
        }
    }

    /**
     * Loads three named sound effects, only when music is on.
     */
    final void configureSound() {
        if (GameScreen2.musicSetting != 0) {
            String[] names = new String[3];
            names[0] = "click";
            names[1] = "lock";
            names[2] = "ts9";
            GameScreen2.loadSounds(names);
        }
    }

    /**
     * Opens text with flag 4 alone, so it scrolls and wraps back to the start at the end.
     */
    private void openText(String text, int width, int height) {
        openScreen(text, width, height, 4, font, 0, false);
    }

    /**
     * Prepares a text screen. It resets the scroll and typewriter state and wraps the text to
     * width with listFont. It takes over the embedded images and their metrics from
     * ResourceManager, clearing those static fields so a later layout starts empty. For flag 0x10
     * it sizes the story panel and starts the text at the top of its area.
     */
    private void openScreen(String text, int width, int height, int flags, BitmapFont textFont, int selection,
            boolean merge) {
        fadeActive = false;
        textLines = null;
        altLines = null;
        listFont = textFont;
        textFlags = flags;
        needsRedraw = true;
        scrollPixels = 0;
        scrollSpeed = 1;
        scrollDirection = 0;
        charLimit = 1;
        charCounter = 0;
        rowHeightPx = textFont.getLineHeight();
        maxScrollStep = screenHeight >> 4;
        listReady = true;
        zeroCounter = 0;
        // 320 gives 319, since 320 >> 8 is 1.
        viewportBottom = screenHeight - (screenHeight >> 8);
        textViewHeight = height;
        if (text != null) {
            textLines = ResourceManager.layoutWithImages(text, listFont, width, true);
        }
        spriteSheet = ResourceManager.tagImages;
        spriteFrames = ResourceManager.tagMetrics;
        ResourceManager.tagImages = null;
        ResourceManager.tagNames = null;
        ResourceManager.tagMetrics = null;
        if (spriteSheet != null) {
            // Metrics per image: the width and height are copied to offsets 4 and 5, and frame 0
            // is selected. Offset 3 becomes the width divided by the height, so 64 by 16 gives 4.
            // The multipliers -1 and 0 make frames run left to right.
            for (int a = 0; a < spriteSheet.length; ++a) {
                int m = a << 3;
                spriteFrames[m + 4] = spriteFrames[m];
                spriteFrames[m + 5] = spriteFrames[m + 1];
                spriteFrames[m + 2] = 0;
                spriteFrames[m + 3] = spriteFrames[m] / spriteFrames[m + 5];
                spriteFrames[m + 6] = -1;
                spriteFrames[m + 7] = 0;
            }
        }
        // Story panel. Text height is lines times rowHeightPx, and the header is padding plus
        // title plus two borders. The available height is the screen less a border and the
        // picture, but never less than header, title and two lines. With row 16, 5 lines, border 9
        // and title 20, the panel is 126. If it fits, bit 4 is swapped for 2 so the text does not
        // scroll; otherwise the view shrinks.
        if ((textFlags & 0x10) > 0) {
            if (screenId == 1500) {
                viewHeight = textLines.length * rowHeightPx;
                borderSize = (cursorHeight >> 2) * 3 >> 1;
                titleHeight = 0;
                if (gameState.titleText != null) {
                    titleHeight = font.getLineHeight() + (font.getLineHeight() >> 2);
                }
                paddingTop = rowHeightPx >> 1;
                headerHeight = paddingTop + titleHeight + (borderSize << 1);
                panelHeight = viewHeight + headerHeight;
                int available = screenHeight - borderSize;
                if (listImage != null) {
                    available -= listImage.getHeight();
                }
                int minText = rowHeightPx << 1;
                if (available - titleHeight - headerHeight < minText) {
                    available = titleHeight + headerHeight + minText;
                }
                if (panelHeight > available) {
                    panelHeight = available;
                    viewHeight = panelHeight - headerHeight;
                } else {
                    textFlags &= ~4;
                    textFlags |= 2;
                }
            }
            scrollSpeed = 0;
            scrollPixels = viewHeight + (rowHeightPx >> 1);
            textViewHeight = viewHeight;
        }
        // In typewriter mode the view height covers the whole text.
        if ((textFlags & 8) > 0 && textLines != null) {
            textViewHeight = textLines.length * rowHeightPx;
        }
    }

    /**
     * Loads the pictures of the screen being entered. Flat-list screens get the cursor sprites
     * and, outside an out-of-memory retry, a background kept as an image. Special mode loads a
     * result picture or the progress picture. Other screens turn the background into pixels.
     * Out-of-memory errors are swallowed, leaving the last image that loaded.
     */
    private void loadScreenImages(int screenType) {
        if (screenType == 600 && subState == 6 || screenType == 890) {
            if (cursorSprite == null) {
                cursorSprite = GameScreen2.loadImage("/qml.png");
            }
            if (cursorImage == null) {
                cursorImage = GameScreen2.loadImage("/cursor.png");
            }
            if (cursorImageAlt == null) {
                cursorImageAlt = GameScreen2.loadImage("/cursora.png");
            }
            if (loadingFlag) {
                if (bgImage == null) {
                    bgImage = GameScreen2.loadImage(GameScreen2.backgroundName("/mbg.png"));
                }
                try {
                    if (bgImage != null) {
                        // The background is scaled to the screen size when its width differs or it
                        // is too short.
                        if ((bgImage.getWidth() != screenWidth) || (bgImage.getHeight() < screenHeight)) {
                            bgImage = ImageUtils.scaleImageFull(bgImage, 0, 0, bgImage.getWidth(),
                                    bgImage.getHeight(), screenWidth, screenHeight, 0, false, true);
                        }
                    }
                } catch (OutOfMemoryError err) {
                }
            }
            return;
        }
        if (GameScreen2.inSpecialMode) {
            if (!loadPending) {
                // Counts /win1.png to /win3.png, stopping at the first one missing. It picks one
                // with randomInt(count) + 1 and scales it to the screen width, keeping its aspect:
                // 120 by 80 on a 240-wide screen becomes 240 by 160.
                if (screenType == 820) {
                    int count = 0;
                    for (int i = 0; i < 3 && ResourceManager.instance.exists("/win" + (i + 1) + ".png"); i++) {
                        count++;
                    }
                    windowImage = null;
                    if (count > 0) {
                        int pick = ResourceManager.randomInt(count) + 1;
                        windowImage = GameScreen2.loadImage("/win" + pick + ".png");
                        try {
                            if (windowImage != null) {
                                windowImage = ImageUtils.copyImage(windowImage);
                            }
                        } catch (OutOfMemoryError err) {
                        }
                        try {
                            if (windowImage != null && windowImage.getWidth() != screenWidth) {
                                windowImage = ImageUtils.scaleImageFull(windowImage, 0, 0, windowImage.getWidth(),
                                        windowImage.getHeight(), screenWidth,
                                        windowImage.getHeight() * screenWidth / windowImage.getWidth(), 0, false, true);
                            }
                        } catch (OutOfMemoryError err) {
                        }
                    }
                    return;
                }
                if (screenType == 810) {
                    int count = 0;
                    for (int i = 0; i < 3 && ResourceManager.instance.exists("/lose" + (i + 1) + ".png"); i++) {
                        count++;
                    }
                    windowImage = null;
                    if (count > 0) {
                        int pick = ResourceManager.randomInt(count) + 1;
                        windowImage = GameScreen2.loadImage("/lose" + pick + ".png");
                        try {
                            if (windowImage != null) {
                                windowImage = ImageUtils.copyImage(windowImage);
                            }
                        } catch (OutOfMemoryError err) {
                        }
                        try {
                            if (windowImage != null && windowImage.getWidth() != screenWidth) {
                                windowImage = ImageUtils.scaleImageFull(windowImage, 0, 0, windowImage.getWidth(),
                                        windowImage.getHeight(), screenWidth,
                                        windowImage.getHeight() * screenWidth / windowImage.getWidth(), 0, false, true);
                            }
                        } catch (OutOfMemoryError err) {
                        }
                    }
                    return;
                }
                if (cursorSprite == null) {
                    cursorSprite = GameScreen2.loadImage("/qml.png");
                }
                return;
            }
            // With loadPending set, the progress picture for progressIndex is loaded and scaled
            // the same way, and the flag is cleared.
            listImage = GameScreen2.loadImage("/pr" + gameState.progressIndex + ".png");
            try {
                if (listImage != null) {
                    listImage = ImageUtils.copyImage(listImage);
                }
            } catch (OutOfMemoryError err) {
            }
            try {
                if (listImage != null && listImage.getWidth() != screenWidth) {
                    listImage = ImageUtils.scaleImageFull(listImage, 0, 0, listImage.getWidth(),
                            listImage.getHeight(), screenWidth, listImage.getHeight() * screenWidth / listImage.getWidth(),
                            0, false, true);
                }
            } catch (OutOfMemoryError err) {
            }
            loadPending = false;
        } else {
            // The background is loaded once, scaled, read into bgPixels and the image released.
            // During an out-of-memory retry it is dropped instead.
            if (loadingFlag) {
                if (bgImage == null) {
                    bgImage = GameScreen2.loadImage(GameScreen2.backgroundName("/mbg.png"));
                    try {
                        if (bgImage != null) {
                            if ((bgImage.getWidth() != screenWidth) || (bgImage.getHeight() < screenHeight)) {
                                bgImage = ImageUtils.scaleImageFull(bgImage, 0, 0, bgImage.getWidth(),
                                        bgImage.getHeight(), screenWidth, screenHeight, 0, false, true);
                            }
                        }
                    } catch (OutOfMemoryError err) {
                    }
                    // keep only the pixels; the image itself is released
                    try {
                        if (bgImage != null) {
                            bgWidth = bgImage.getWidth();
                            bgHeight = bgImage.getHeight();
                            bgPixels = new int[bgWidth * bgHeight];
                            bgImage.getRGB(bgPixels, 0, bgWidth, 0, 0, bgWidth, bgHeight);
                        }
                    } catch (OutOfMemoryError err) {
                    }
                    bgImage = null;
                }
            } else {
                bgImage = null;
            }
            if (udImage == null) {
                udImage = GameScreen2.loadImage("/ud.png");
            }
        }
    }

    /**
     * Builds all menu tables from one parsed resource. Each list holds four strings per row
     * (label, id, type and parameter), with row 0 as the header. Rows after the header are shown
     * unless their type is 6. Ids, types and parameters must parse as shorts, or parseShort
     * throws.
     */
    final void loadScreenTables(String path) {
        String[][] menuData = ResourceManager.parseTable(path);

        labelTable = new String[menuData.length][];
        idTable = new short[menuData.length][];
        typeTable = new short[menuData.length][];
        paramTable = new short[menuData.length][];
        valueTable = new short[menuData.length][];

        visibilityMap = new short[menuData.length][];
        lastScreenIds = new int[menuData.length];

        for (int list = 0; list < menuData.length; list++) {
            int count = menuData[list].length / 4;

            labelTable[list] = new String[count];
            idTable[list] = new short[count];
            typeTable[list] = new short[count];
            paramTable[list] = new short[count];
            valueTable[list] = new short[count];

            visibilityMap[list] = new short[count];
            lastScreenIds[list] = 1;
            for (int row = 0; row < count; row++) {
                labelTable[list][row] = menuData[list][row << 2];
                idTable[list][row] = Short.parseShort(menuData[list][(row << 2) + 1]);
                typeTable[list][row] = Short.parseShort(menuData[list][(row << 2) + 2]);
                paramTable[list][row] = Short.parseShort(menuData[list][(row << 2) + 3]);
                valueTable[list][row] = 0;

                if (row > 0 && typeTable[list][row] != 6) {
                    visibilityMap[list][row] = 1;
                } else {
                    visibilityMap[list][row] = 0;
                }
            }

        }

        // resolve linked parameters to (list << 8) + row
        for (int list = 0; list < labelTable.length; list++) {
            for (int row = 0; row < labelTable[list].length; row++) {
                // Types 3 and 5 hold the id of another item. A matching row in any list, from row
                // 1 on, replaces the id with the packed position: list 2, row 3 becomes 515. Lists
                // or rows above 255 are cut by the masks, and a parameter with no match stays an
                // id.
                if (typeTable[list][row] == 3 || typeTable[list][row] == 5) {
                    for (int targetList = 0; targetList < labelTable.length; targetList++) {
                        for (int targetRow = 1; targetRow < labelTable[targetList].length; targetRow++) {
                            if (idTable[targetList][targetRow] == paramTable[list][row]) {
                                paramTable[list][row] = (short) ((targetRow & 0xff) + ((targetList & 0xff) << 8));
                            }
                        }

                    }

                }
            }

        }

        // Option strings load after the tables; enterScreen and buildItemLabels need both.
        strings = ResourceManager.parseTable("menu_s");
    }

    /**
     * Confirm action. After the gates for a pending launch, arrow bodies and the records screen, a
     * first call starts a transition with state 1 and returns; updateAnimation calls back with
     * force once it ends. Then the selected body or row decides what happens: navigation, back, a
     * level launch, a value change, or a per-screen action keyed by item id.
     */
    final void handleSelect(boolean force) {
        gameState.inputEnabled = true;
        GameScreen2.resetInputState();
        if (pendingTimer >= 0) {
            return;
        }
        int animate = 1;
        // Repeating the same key without force skips the transition, so held keys act at once.
        if (!force && gameState.prevKey == gameState.lastKey) {
            animate = 0;
        }
        // On text screens, the arrow bodies 20 and 21 start scrolling and hold input for 300 ms.
        if (screenId > 1000 && mapView != null && mapView.selected != null) {
            if (mapView.selected.id == 21) {
                scrollDirection = 1;
                gameState.inputEnabled = false;
                gameState.inputDelay = -1;
                popupTimer = 300;
                return;
            }
            if (mapView.selected.id == 20) {
                scrollDirection = -1;
                gameState.inputEnabled = false;
                gameState.inputDelay = -1;
                popupTimer = 300;
                return;
            }
        }

        // On the records screen the arrow bodies page the ranks instead.
        if (screenId == 575) {
            if (mapView.selected.id == 21) {
                gameState.inputEnabled = false;
                gameState.inputDelay = -1;
                popupTimer = 300;
                scrollUpNav(false);
                gameState.inputEnabled = false;
                return;
            }
            if (mapView.selected.id == 20) {
                gameState.inputEnabled = false;
                gameState.inputDelay = -1;
                popupTimer = 300;
                scrollDownNav(false);
                gameState.inputEnabled = false;
                return;
            }
        }
        // Screen 900 skips the transition.
        if (screenId != 900) {
            if (animate != 0) {
                if (transitionState < 0) {
                    if (screenId == 1500 && fadeActive) {
                        fadeTarget = 0;
                    }
                    transitionTimer = 400;
                    pulseFrame = 0;
                    transitionState = 1;
                    return;
                }
                if (transitionTimer >= 0) {
                    return;
                }
                transitionState = -1;
            } else {
                transitionState = -1;
                transitionTimer = -1;
                pulseFrame = 1;
            }
        }
        if (mapView != null) {
            if (mapView.selected == null) {
                return;
            }
            // Menu with a 3D view: only marker bodies act. The side body opens screen 600 in mode
            // 6 with a prompt, and the main body goes back.
            if (screenId < 1000) {
                Body selected = mapView.selected;
                if (!mapView.selected.isMarker) {
                    return;
                }
                if (selected == mapView.sideObject) {
                    showScreenWithSubtitle(6, strings[19][2]);
                    return;
                }
                if (mapView.selected == mapView.mainObject) {
                    transitionState = 2;
                    goBack();
                    return;
                }
                if (screenId == 400) {
                    // Bodies 225 and 226 page the level grid within 0..mapSelectMax and re-enter
                    // screen 400 to rebuild it; at either end the page is clamped and nothing
                    // reloads. Other bodies launch level id - 1 after a delay, when they are not
                    // flagged 2048 and lie within levelCount. Flagged bodies only play track 1.
                    if (selected.id == 225) {
                        previousMapIndex = mapSelectIndex;
                        mapSelectIndex--;
                        if (mapSelectIndex >= 0) {
                            GameScreen2.playTrack(0);
                            showScreenSafe(400, -1);
                            return;
                        }
                        mapSelectIndex = 0;
                    } else if (selected.id == 226) {
                        previousMapIndex = mapSelectIndex;
                        mapSelectIndex++;
                        if (mapSelectIndex <= mapSelectMax) {
                            GameScreen2.playTrack(0);
                            showScreenSafe(400, -1);
                            return;
                        }
                        mapSelectIndex = mapSelectMax;
                    } else {
                        if (!selected.hasFlag(2048)) {
                            if (selected.id >= 0 && selected.id <= gameState.levelCount) {
                                GameScreen2.playTrack(2);
                                launchLevel(mapView.selected.id - 1, false);
                            }
                            return;
                        }
                        GameScreen2.playTrack(1);
                    }
                    return;
                }
                if (screenId == 300) {
                    // Settings screen: bodies 1000..1009 store 0..9 in item 306, and bodies
                    // 1100..1109 store 0..9 in item 302.
                    if (selected.id >= 1000 && selected.id < 1010) {
                        setRowValue(300, 306, selected.id - 1000);
                        return;
                    }
                    if (selected.id >= 1100 && selected.id < 1110) {
                        setRowValue(300, 302, selected.id - 1100);
                    }
                    return;
                }
                // Other menus map the selected body to the position of the shown row with the same
                // id, and the row action then runs below.
                int n = 1;
                for (int u = 0; u < itemIds.length; ++u) {
                    if (visibilityMap[itemIndex][u] != 0) {
                        if (itemIds[u] == mapView.selected.id) {
                            selectedRow = n;
                            break;
                        }
                        ++n;
                    }
                }
            } else {
                if (mapView.selected.id == 21) {
                    scrollDirection = 1;
                    gameState.inputEnabled = false;
                    return;
                }
                if (mapView.selected.id == 20) {
                    scrollDirection = -1;
                    gameState.inputEnabled = false;
                    return;
                }
                if (mapView.selected == mapView.mainObject && screenId > 1000) {
                    transitionState = 2;
                    goBack();
                    return;
                }
            }
        } else if (screenId > 1000) {
            transitionState = 2;
            goBack();
            return;
        }
        // A header of type 3 marks a result screen: 810 restarts the current level, 820 loads the
        // next one, and other such screens do nothing.
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 810:
                    gameState.setLevel(GameScreen2.currentLevel);
                    break;
                case 820:
                    gameState.setLevel(GameScreen2.currentLevel + 1);
                    return;
                case 900:
                    break;
                default:
                    return;
            }
            return;
        }
        // Row type 1 opens the screen in its parameter, and types 2 and 3 step their value. Any
        // other row is handled per screen and item id.
        int rowIdx = getSelectedRowIndex();
        short itemId = itemIds[rowIdx];
        if (itemTypes[rowIdx] == 1) {
            int targetScreen = itemParams[rowIdx];
            showScreenSafe(targetScreen, -1);
            return;
        }
        if (itemTypes[rowIdx] == 2 || itemTypes[rowIdx] == 3) {
            adjustItemValue(itemIndex, rowIdx, 1);
            return;
        }
        switch (screenId) {
            case 100:
                switch (itemId) {
                    case 101:
                        showScreenSafe(200, -1);
                        GameScreen2.musicSetting = 1;
                        // The choice is also stored as item 305 of screen 300.
                        setValueAt(300, 305, (short) GameScreen2.musicSetting);
                        GameScreen2.playRandomSound();
                        break;
                    case 102:
                        showScreenSafe(200, -1);
                        GameScreen2.musicSetting = 0;
                        setValueAt(300, 305, (short) GameScreen2.musicSetting);
                        break;
                    default:
                        break;
                }
                break;
            case 200:
                switch (itemId) {
                    case 201:
                        showScreenSafe(450, -1);
                        break;
                    case 290:
                        GameScreen2.inSpecialMode = true;
                        Navigator.continueLevel();
                        break;
                    case 292:
                        Navigator.playNext();
                        break;
                    case 299:
                        showScreenWithSubtitle(1, strings[19][0]);
                        break;
                    default:
                        break;
                }
                break;
            case 300:
                if (itemId == 310) {
                    showScreenWithSubtitle(6, strings[19][2]);
                }
                break;
            case 450:
                switch (itemId) {
                    case 451:
                        GameScreen2.gameMode = 0;
                        showScreenSafe(400, -1);
                        break;
                    case 452:
                        GameScreen2.gameMode = 1;
                        showScreenSafe(400, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 550:
                switch (itemId) {
                    case 551:
                        showSplash(true);
                        break;
                    case 552:
                        showSplash(false);
                        break;
                    default:
                        break;
                }
                break;
            case 600:
                switch (itemId) {
                    case 601:
                        switch (subState) {
                            case 1:
                                GameScreen2.stopLoop();
                                break;
                            case 2:
                                gameState.navigate(200);
                                break;
                            case 5:
                                gameState.levelLoaded = true;
                                launchLevel(GameScreen2.currentLevel, true);
                                gameState.resumeGame();
                                break;
                            // Mode 6 confirm: progress is reset and screen 890 shows a message for
                            // 2000 ms, after which updateAnimation opens screen 200. The subtitle
                            // is set after showScreenSafe because enterScreen clears it.
                            case 6:
                                gameState.resetProgress();
                                showScreenSafe(890, -1);
                                setSubtitle(strings[19][3]);
                                timerCountdown = 2000;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 602:
                        showScreenSafe(prevScreenId, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 700:
                switch (itemId) {
                    case 701:
                        gameState.resumeGame();
                        gameState.reloadFlag = true;
                        break;
                    case 703:
                        showScreenWithSubtitle(5, strings[23][2]);
                        break;
                    case 704:
                        showScreenWithSubtitle(2, strings[23][0]);
                        break;
                    case 705:
                        showScreenWithSubtitle(1, strings[23][1]);
                        break;
                    default:
                        break;
                }
                break;
            case 750:
                switch (itemId) {
                    case 751:
                        GameScreen2.difficulty = 2;
                        gameState.resumeGame();
                        break;
                    case 752:
                        GameScreen2.difficulty = 1;
                        gameState.resumeGame();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Down step with key repeat. A pending inputDelay drops the press, and a new key or a forced
     * touch sets the delay to 500 ms. Screens 500 and 900 ignore the step. Screen 575 advances the
     * records up to 64 minus the rows shown, so 7 rows give 57. Other screens move selectedRow
     * down, wrapping from visibleCount to 1, and refit the window.
     */
    private void scrollDownNav(boolean force) {
        if (gameState.inputDelay > 0) {
            return;
        }
        if (gameState.prevKey != gameState.lastKey || force) {
            gameState.inputDelay = 500;
        }
        switch (screenId) {
            case 500:
            case 900:
                return;
            case 575: {
                ++recordsOffset;
                int shown = 7;
                if (mapView != null) {
                    shown = mapView.frontObjects.length;
                }
                if (recordsOffset > 64 - shown) {
                    recordsOffset = 64 - shown;
                }
                return;
            }
            default:
                break;
        }

        pressTimers[1] = 250;
        ++selectedRow;
        if (selectedRow > visibleCount) {
            selectedRow = 1;
        }
        clampScroll();
        resetScrollBounce();
    }

    /**
     * Up step, the mirror of scrollDownNav: the records stop at 0, and the selection wraps from 1
     * to visibleCount.
     */
    private void scrollUpNav(boolean force) {
        if (gameState.inputDelay > 0) {
            return;
        }
        if (gameState.prevKey != gameState.lastKey || force) {
            gameState.inputDelay = 500;
        }
        switch (screenId) {
            case 500:
            case 900:
                return;
            case 575:
                --recordsOffset;
                if (recordsOffset < 0) {
                    recordsOffset = 0;
                }
                return;
            default:
                break;
        }

        pressTimers[0] = 250;
        --selectedRow;
        if (selectedRow < 1) {
            selectedRow = visibleCount;
        }
        clampScroll();
        resetScrollBounce();
    }

    /**
     * Restarts the small selection bounce that updateAnimation runs for three steps.
     */
    private void resetScrollBounce() {
        scrollAccum = 0;
        scrollVelocity = 0;
        if (scrollVelocity < 1) {
            scrollVelocity = 1;
        }
        scrollSteps = 0;
    }

    /**
     * Down input. Text screens scroll forward. With a 3D view, the selection moves to the
     * neighbour for (0, -1). If there is none and front bodies exist, it moves to the last
     * processed front body, but only if that body carries flag 256. Otherwise the list steps down
     * and idleTimer restarts at 4 frames.
     */
    final void moveNextOrDown() {
        if (transitionTimer < 0 && transitionState < 0) {
            if (pendingTimer >= 0) {
                return;
            }
            if (screenId > 1000) {
                scrollDirection = 1;
            }
            if (mapView != null) {
                if (screenId < 1000) {
                    gameState.inputEnabled = true;
                }
                if (mapView.selected != null) {
                    Body object = mapView.findNeighbor(mapView.selected, 0, -1);
                    if (mapView.frontObjects != null && object == null) {
                        // wrap around to the last list item
                        try {
                            if (!(object = mapView.frontObjects[mapView.processedCount - 1]).hasFlag(256)) {
                                object = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (object != null) {
                        mapView.selected = object;
                    }
                    return;
                }
                mapView.selectedIndex = 0;
                mapView.selectNext();
                return;
            }
            if (screenId > 1000) {
                scrollDirection = 1;
            } else {
                scrollDownNav(false);
                if (idleTimer <= 0) {
                    idleTimer = 4;
                }
            }
            hintTimers[1] = 250;
        }
    }

    /**
     * Up input, the mirror of moveNextOrDown, with the neighbour for (0, 1) and the first front
     * body as the wrap target.
     */
    final void movePrevOrUp() {
        if (transitionTimer < 0 && transitionState < 0) {
            if (pendingTimer >= 0) {
                return;
            }
            if (screenId > 1000) {
                scrollDirection = -1;
            }
            if (mapView != null) {
                if (screenId < 1000) {
                    gameState.inputEnabled = true;
                }
                if (mapView.selected != null) {
                    Body object = mapView.findNeighbor(mapView.selected, 0, 1);
                    if (mapView.frontObjects != null && object == null) {
                        // wrap around to the first list item
                        try {
                            if (!(object = mapView.frontObjects[0]).hasFlag(256)) {
                                object = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (object != null) {
                        mapView.selected = object;
                    }
                    return;
                }
                mapView.selectedIndex = 0;
                mapView.selectNext();
                return;
            }
            if (screenId > 1000) {
                scrollDirection = -1;
            } else {
                scrollUpNav(false);
                if (idleTimer <= 0) {
                    idleTimer = 4;
                }
            }
            hintTimers[0] = 250;
            if (needsRedraw) {
                releaseTimers[0] = 250;
            }
        }
    }

    /**
     * Stores value in the row with itemId in the list headed 300, then asks the game to refresh it
     * by item id. Unknown rows are ignored.
     */
    private void setRowValue(int screenId, int itemId, int value) {
        int list = -1;
        int row = -1;
        for (int i = 0; i < idTable.length; i++) {
            if (idTable[i][0] == 300) {
                list = i;
                break;
            }
        }
        if (list < 0) {
            return;
        }
        for (int i = 1; i < idTable[list].length; i++) {
            if (idTable[list][i] == itemId) {
                row = i;
                break;
            }
        }
        if (row < 0) {
            return;
        }
        valueTable[list][row] = (short) value;
        gameState.refreshRow(itemId);
    }

    /**
     * Same lookup as getItemValue, silently skipping unknown ids. The row label is not rebuilt
     * until the next buildItemLabels.
     */
    final void setValueAt(int screenId, int itemId, short value) {
        int row;
        int list = row = -1;
        for (int k = 0; k < idTable.length; k++) {
            if (idTable[k][0] == screenId) {
                list = k;
                break;
            }
        }
        if (list < 0) {
            return;
        }
        for (int k = 1; k < idTable[list].length; k++) {
            if (idTable[list][k] == itemId) {
                row = k;
                break;
            }
        }
        if (row < 0) {
            return;
        }
        valueTable[list][row] = value;
    }

    /**
     * Enters a screen. If that runs out of memory, it retries once without the background, the 3D
     * view and the rasterizer; loadingFlag false then makes loadScreenImages skip backgrounds. A
     * second failure propagates.
     */
    private void showScreenSafe(int screenId, int mode) {
        loadingFlag = true;
        try {
            enterScreen(screenId, mode);
            return;
        } catch (OutOfMemoryError err) {
            // retry without the background and 3D view
            loadingFlag = false;
            bgImage = null;
            mapView = null;
            Rasterizer.current = null;
            enterScreen(screenId, mode);
            return;
        }
    }

    final void showScreen(int screenId) {
        showScreenSafe(screenId, -1);
    }

    /**
     * Switches to targetScreen. It tears down the previous view and images, points the
     * current-list arrays at the target's list, builds a 3D view from a layout resource when the
     * screen uses one, and opens text for text screens. It then recomputes visibility and the list
     * window, and finally loads the view's materials and picks its first selection.
     */
    private void enterScreen(int targetScreen, int mode) {
        if (!GameScreen2.inSpecialMode) {
            loadPending = false;
        }
        if (mode < 0) {
            subState = 0;
        } else {
            subState = mode;
        }
        // Remembers the selected body id for the list being left.
        if (mapView != null && mapView.selected != null) {
            lastScreenIds[itemIndex] = mapView.selected.id;
        }
        pulseFrame = 0;
        holdCounter = 0;
        transitionTimer = -1;
        popupTimer = -1;
        // Outside special mode, the rasterizer and the view are discarded so they can be rebuilt;
        // in special mode the rasterizer is kept.
        if (!GameScreen2.inSpecialMode) {
            Rasterizer.current = null;
        }
        mapView = null;
        if (!GameScreen2.inSpecialMode && Rasterizer.current != null) {
            Rasterizer.current.texture = null;
        }
        clearImages(false);
        // Screens without a 3D view load their pictures now; the others do so once the view is
        // ready.
        if (GameScreen2.inSpecialMode || targetScreen == 600 && subState == 6
                || targetScreen == 890 && !GameScreen2.inSpecialMode) {
            loadScreenImages(targetScreen);
        }
        // A fresh rasterizer is built when none exists. The new object is not stored here; later
        // code reads Rasterizer.current.
        if (!GameScreen2.inSpecialMode && Rasterizer.current == null) {
            new Rasterizer(screenWidth, screenHeight);
        }

        if (!GameScreen2.inSpecialMode) {
            ObjectList.highQuality = true;
        }
        pendingExit = false;
        subtitleText = null;
        timerCountdown = -1;
        gameState.enterMenu(true);
        gameState.menuTimer = 0;
        frameCounter = 0;
        rowHeight = font.getLineHeight();
        rowHeight += 2;
        hintTable = null;
        pendingLayout = false;
        needsRedraw = false;
        listWidth = screenWidth - (screenWidth >> 2);
        listWidth = screenWidth - (screenWidth >> 3) - (font.charWidth(' ') * 3 >> 1) - 2;
        listWidth = screenWidth - (font.charWidth(' ') * 3 >> 1) - 2;
        // An id without a list returns here, after the reset above but before screenId changes.
        int q = -1;
        for (int i = 0; i < idTable.length; i++) {
            if (idTable[i][0] == targetScreen) {
                q = i;
                break;
            }
        }
        if (q < 0) {
            return;
        }

        // screenId still holds the screen being left, so the grid page survives only when 400 is
        // re-entered from 400. 45 levels give pages 0..2.
        if (screenId != 400) {
            mapSelectIndex = 0;
            mapSelectMax = gameState.levelCount / 20;
        }
        savedItemIndex = lastScreenIds[itemIndex];
        prevScreenId = screenId;
        screenId = targetScreen;
        itemIndex = q;
        // From here on the current-list arrays alias this list's table rows.
        itemLabels = labelTable[itemIndex];
        itemIds = idTable[itemIndex];
        itemTypes = typeTable[itemIndex];
        itemParams = paramTable[itemIndex];
        itemValues = valueTable[itemIndex];
        if (prevScreenId == 400 && !GameScreen2.inSpecialMode) {
            GameScreen2.playRandomSound();
        }
        textOffset = 0;
        zeroCounter = 0;
        // viewportBottom ends up as the full screen height.
        viewportBottom = screenHeight - (screenHeight >> 4);
        viewportBottom = screenHeight;
        rightX = screenWidth - (screenWidth >> 3);
        bottomY = viewportBottom;
        anchorY = bottomY;
        // Flat-list and special screens have no 3D view.
        int usesMap = 1;
        if (GameScreen2.inSpecialMode || targetScreen == 600 && subState == 6 || targetScreen == 890) {
            usesMap = 0;
        }
        showsMap = false;

        if (targetScreen == 450) {
            lastScreenIds[q] = 451;
        }
        pendingTimer = -1;
        listWidth = screenWidth - (screenWidth >> 4);
        if (usesMap != 0) {
            if (mapView == null) {
                mapView = new LevelView();
            }
            // Layout resource per screen: mml1 for text screens, mml2 for 400, mml3 for 300, mml4
            // for 575, and mml0 otherwise. A missing resource returns before the rows are laid
            // out.
            String layoutName = "mml0";
            if (targetScreen > 1000) {
                layoutName = "mml1";
            }
            if (targetScreen == 400) {
                layoutName = "mml2";
            }
            if (targetScreen == 300) {
                layoutName = "mml3";
            }
            if (targetScreen == 575) {
                layoutName = "mml4";
            }

            byte[] layoutData;
            if ((layoutData = ResourceManager.instance.loadBytes(layoutName)) == null) {
                return;
            }
            mapView.reset();
            mapView.loadLevel(layoutData, false, 0);
            mapView.clearObjectRefsAll();
            // A label marker in the layout makes paint label the front bodies with the shown rows.
            if (mapView.labelMarker != null) {
                showsMap = true;
            }
            listWidth = screenWidth - (screenWidth >> 2);
            if (mapView.firstObject != null) {
                // The text width follows the first body, less one space width and 2.
                listWidth = LevelView.widthOf(mapView.firstObject) - (font.charWidth(' ') << 1 >> 1) - 2;
            }
            if (targetScreen == 400) {
                GameScreen2.stopSound();
                configureSound();
            }
        } else {
            mapView = null;
        }

        // The listed ids need no extra setup, and ids not handled here return before the list
        // layout below. Text screens open their text here. Screen 1500 uses flags 52, which is
        // bits 4, 0x10 and 0x20.
        switch (targetScreen) {
            case 100:
            case 300:
            case 400:
            case 450:
            case 500:
            case 550:
            case 600:
            case 700:
            case 810:
            case 830:
            case 890:
            case 900:
            case 1600:
                break;
            case 200:
                bounceStart = 0;
                bounceLimit = 0;
                resetScrollBounce();
                direction = 0;
                touchState = 0;
                break;
            case 575:
                recordsOffset = 0;
                break;
            case 750:
                selectedRow = 2;
                break;
            case 820:
                // Every fifth level, zero-based 4, 9, 14 and so on, triggers the milestone.
                if (GameScreen2.currentLevel % 5 == 4) {
                    GameScreen2.onMilestone();
                }
                break;
            case 1100: {
                String name = "hl";
                if (GameScreen2.touchScreen) {
                    name = "hl2";
                }
                openText(ResourceManager.lookupText(name), listWidth, anchorY);
                break;
            }
            case 1200:
                openText(ResourceManager.lookupText("cr"), listWidth, anchorY);
                break;
            case 1400:
                try {
                    // On success the screen shows the target being opened, on failure the message
                    // with the target.
                    NET_Lizard.instance.platformRequest(GameScreen2.url);
                    GameScreen2.linkEnabled = false;
                    openText(GameScreen2.url, listWidth, anchorY);
                    break;
                } catch (Exception exception) {
                    openText(strings[15][0] + GameScreen2.url, listWidth, anchorY);
                    break;
                }
            case 1500:
                openScreen(gameState.storyText, listWidth, anchorY, 52, font, 0, false);
                fadeAlpha = 0;
                fadeTarget = 255;
                break;
            default:
                return;
        }

        // Rows are one and a half lines high. The cursor height is the sprite height less a
        // quarter, so 32 gives 24, and it sets the row step.
        rowHeight = font.getLineHeight() * 3 >> 1;
        cursorHeight = rowHeight;
        if (cursorSprite != null) {
            cursorHeight = cursorSprite.getHeight() - (cursorSprite.getHeight() >> 2);
        }
        int step = cursorHeight;
        bounceStart = 0;
        bounceLimit = 0;
        resetScrollBounce();

        // Rows per page are the viewport less one step, divided by the step, and at least 2: 320
        // and 24 give 12.
        int space = viewportBottom - step;
        selectedRow = lastScreenIds[itemIndex];
        int skip = -1;
        short[] vis = visibilityMap[itemIndex];

        // Visibility set by item id on every entry: some rows are always shown or hidden, and
        // others depend on a kept level, a link target, an open next level, a saved configuration
        // record or a touch screen.
        for (int d = 0; d < vis.length; d++) {
            switch (itemIds[d]) {
                case 203:
                    vis[d] = 0;
                    if (vis[d] != 0) {
                        skip = d;
                    }
                    break;
                case 205:
                    vis[d] = 0;
                    if (!GameScreen2.levelKept) {
                        vis[d] = 0;
                    }
                    break;
                case 210:
                    vis[d] = 0;
                    break;
                case 230:
                    vis[d] = 1;
                    break;
                case 231:
                    vis[d] = 1;
                    break;
                case 290:
                    vis[d] = (short) (GameScreen2.levelKept ? 1 : 0);
                    break;
                case 291:
                    vis[d] = (short) (GameScreen2.url != null ? 1 : 0);
                    break;
                case 292:
                    vis[d] = 0;
                    if (GameScreen2.nextLevelOpen) {
                        vis[d] = 1;
                    }
                    break;
                case 302:
                    vis[d] = 1;
                    break;
                case 305:
                case 306:
                case 707:
                    vis[d] = 1;
                    break;
                case 310: {
                    vis[d] = 0;
                    int savedCount = 0;
                    if (ResourceManager.readRecord(GameScreen2.profilePrefix + "cfg") != null) {
                        savedCount = 1;
                    }
                    if (savedCount > 0) {
                        vis[d] = 1;
                    }
                    break;
                }
                case 702:
                    vis[d] = 1;
                    break;
                case 710:
                    vis[d] = (short) (GameScreen2.touchScreen ? 1 : 0);
                    break;
                case 831:
                    vis[d] = 0;
                    break;
                case 832:
                    vis[d] = 0;
                    break;
                default:
                    break;
            }
        }

        scrollRow = 1;
        pageSize = space / step;
        if (pageSize < 2) {
            pageSize = 2;
        }
        pageSizeMax = pageSize;
        pageSizeLimit = pageSize;

        // The visible count, the window and the labels are computed after the visibility
        // overrides, so hidden rows never count.
        countVisibleRows();
        // An item id saved while the screen showed its map is no row of its list, which then
        // starts at its first row.
        if (selectedRow > visibleCount) {
            selectedRow = 1;
        }
        clampScroll();
        buildItemLabels();
        // The intro offsets start one pixel below the screen; special mode starts in phase 5, past
        // the animation.
        animTopY = screenHeight + 1;
        animBottomY = screenHeight + 1;
        int maxL = 0;
        for (int i = 1; i < itemLabels.length; ++i) {
            int l = font.stringWidth(itemLabels[i]);
            if (maxL < l) {
                maxL = l;
            }
        }
        maxLabelWidth = maxL;
        animMinY = screenHeight;
        animMaxY = animMinY;
        animPhase = 0;
        if (GameScreen2.inSpecialMode) {
            animTopY = animMaxY;
            animBottomY = animMaxY;
            animPhase = 5;
        }
        slideOffset = 0;
        pendingSlide = 0;
        scrollAccumulator = 0;
        slideVelocity = 0;
        // When skip names a visible row of screen 200, selectedRow becomes that row's position.
        if (screenId == 200 && skip >= 0 && vis[skip] != 0) {
            selectedRow = 1;
            for (int i = 1; i < skip; ++i) {
                if (vis[i] != 0) {
                    ++selectedRow;
                }
            }
        }
        clampScroll();
        // originY is halved, then the view is prepared per screen: text screens mark it dirty, 400
        // arranges the grid page, 300 prepares links, and the others except 575 load label
        // textures. The background is loaded only now, and then the first body, or the focus body
        // if there is one, is selected.
        if (mapView != null) {
            mapView.originY >>= 1;
            if (targetScreen > 1000) {
                mapView.markDirty();
            } else if (targetScreen != 575) {
                if (targetScreen == 400) {
                    mapView.arrangeRows(this, mapSelectIndex);
                } else if (targetScreen == 300) {
                    mapView.prepareLinks();
                } else {
                    mapView.loadTextures(this, !showsMap);
                }
            }
            mapView.loadMaterials(false);
            mapView.loadCursors(false);
            loadScreenImages(targetScreen);
            mapView.selectFirst();
            if (mapView.focusObject != null) {
                mapView.selected = mapView.focusObject;
                mapView.selectedIndex = mapView.focusObject.index;
            }
        }
    }

    /**
     * Wraps s to the screen width less a sixteenth and prefixes '|' so that drawSubtitle centres
     * every line. The height counts a line height plus 5 per line, so 3 lines of 14 give 57. Null
     * text leaves the old subtitle in place.
     */
    private void setSubtitle(String s) {
        if (s != null) {
            subtitleWidth = screenWidth - (screenWidth >> 4);
            subtitleText = ResourceManager.getLines(s, font, subtitleWidth, true);
            if (subtitleText != null) {
                subtitleHeight = subtitleText.length * (font.getLineHeight() + 5);
                for (int i = 0; i < subtitleText.length; ++i) {
                    subtitleText[i] = "|" + subtitleText[i];
                }
            }
        }
    }

    /**
     * The subtitle is set after entering because enterScreen clears it.
     */
    private void showScreenWithSubtitle(int mode, String subtitle) {
        showScreenSafe(600, mode);
        if (subtitle != null) {
            setSubtitle(subtitle);
        }
    }

    /**
     * An immediate launch resets currentLevel to -1 and calls setLevel. Otherwise it arms a 450 ms
     * countdown that blocks input and launches the level from updateAnimation.
     */
    private void launchLevel(int level, boolean immediate) {
        pendingLevel = level;
        if (immediate) {
            pendingTimer = -1;
            GameScreen2.currentLevel = -1;
            gameState.setLevel(level);
            return;
        }
        pendingTimer = 450;
    }

    /**
     * Drops the references to every screen picture and to the background pixels; udImage is kept.
     */
    final void clearImages(boolean releaseAll) {
        bgPixels = null;
        bgImage = null;
        windowImage = null;
        cursorSprite = null;
        cursorImage = null;
        cursorImageAlt = null;
        listImage = null;
    }

    /**
     * Counts the shown rows from row 1.
     */
    private void countVisibleRows() {
        visibleCount = 0;
        for (int i = 1; i < visibilityMap[itemIndex].length; ++i) {
            if (visibilityMap[itemIndex][i] > 0) {
                ++visibleCount;
            }
        }
    }

    /**
     * Rebuilds option labels. Type 2 shows strings[param][value], and type 3 does the same for its
     * linked row. Type 4 joins the table's first string, a space, the value and the second string:
     * with {"Volume", "%"} and 5 that gives "Volume 5%". Type 5 does that for its linked row.
     * Other rows keep their label text.
     */
    private void buildItemLabels() {
        for (int row = 1; row < itemLabels.length; ++row) {
            switch (itemTypes[row]) {
                case 2:
                    itemLabels[row] = strings[itemParams[row]][itemValues[row]];
                    break;
                case 3: {
                    short link = itemParams[row];
                    int linkRow = link & 0xFF;
                    int linkList = link >> 8;
                    itemLabels[row] = strings[paramTable[linkList][linkRow]][valueTable[linkList][linkRow]];
                    break;
                }
                case 4:
                    itemLabels[row] = strings[itemParams[row]][0] + " " + itemValues[row] + strings[itemParams[row]][1];
                    break;
                case 5: {
                    short link = itemParams[row];
                    int linkRow = link & 0xFF;
                    int linkList = link >> 8;
                    itemLabels[row] = strings[paramTable[linkList][linkRow]][0] + " " + valueTable[linkList][linkRow] + strings[paramTable[linkList][linkRow]][1];
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Advances one frame, using GameScreen2.frameDelta as elapsed milliseconds for the timers. It
     * updates fades, countdowns, intro offsets, transitions, the cursor pulse, the bounce and text
     * scrolling, then the timers and the view. A finished transition runs the deferred
     * handleSelect or goBack and returns early, skipping the rest of that frame.
     */
    public final void updateAnimation() {
        if (screenId == 1500) {
            // Fading by 12 per frame takes 22 frames from 0 to 255, the last step clamped.
            if (fadeAlpha < fadeTarget) {
                fadeAlpha += 12;
                if (fadeAlpha > fadeTarget) {
                    fadeAlpha = fadeTarget;
                }
            } else if (fadeAlpha > fadeTarget) {
                fadeAlpha -= 12;
                if (fadeAlpha < fadeTarget) {
                    fadeAlpha = fadeTarget;
                }
            }
        }
        // The pending level launch fires when its countdown passes zero.
        if (pendingTimer >= 0) {
            pendingTimer -= GameScreen2.frameDelta;
            if (pendingTimer < 0) {
                launchLevel(pendingLevel, true);
            }
        }
        // Automatic exit: screen 450 goes to 500, and all others go to 200.
        if (timerCountdown >= 0) {
            timerCountdown -= GameScreen2.frameDelta;
            if (timerCountdown < 0) {
                timerCountdown = -1;
                switch (screenId) {
                    case 450:
                        showScreenSafe(500, -1);
                        break;
                    default:
                        showScreenSafe(200, -1);
                        break;
                }
            }
        }
        if (idleTimer > 0) {
            --idleTimer;
        }
        if (idleTimer < 1 && screenId > 1000) {
            idleTimer = 4;
        }
        // Intro offsets: animBottomY moves one pixel per frame down to animMinY and back up to
        // animMaxY, and then animTopY does the same.
        if (animPhase < 2) {
            if (animPhase == 0) {
                if (animBottomY > animMinY) {
                    --animBottomY;
                    if (animBottomY <= animMinY) {
                        animBottomY = animMinY;
                        ++animPhase;
                    }
                }
            } else if (animPhase == 1 && animBottomY < animMaxY) {
                ++animBottomY;
                if (animBottomY >= animMaxY) {
                    animBottomY = animMaxY;
                    ++animPhase;
                }
            }
        } else if (animPhase < 4) {
            if (animPhase == 2) {
                if (animTopY > animMinY) {
                    --animTopY;
                    if (animTopY <= animMinY) {
                        animTopY = animMinY;
                        ++animPhase;
                    }
                }
            } else if (animPhase == 3 && animTopY < animMaxY) {
                ++animTopY;
                if (animTopY >= animMaxY) {
                    animTopY = animMaxY;
                    ++animPhase;
                }
            }
        }
        if (GameScreen2.inSpecialMode) {
            slideOffset += slideVelocity;
            if (slideOffset > 0) {
                slideOffset = 0;
                slideVelocity = 0;
            }
            if (slideOffset < 0) {
                slideOffset = 0;
                slideVelocity = 0;
            }
        }
        // Running transition. On the fading story screen it counts milliseconds and is held at 1
        // while a fade-out is still under way; elsewhere it ends once pulseFrame passes 2.
        if (transitionTimer >= 0) {
            if (screenId == 1500 && fadeActive) {
                transitionTimer -= GameScreen2.frameDelta;
                if (fadeAlpha != fadeTarget && fadeTarget == 0) {
                    transitionTimer = 1;
                }
            } else {
                ++pulseFrame;
                if (pulseFrame > 2) {
                    transitionTimer = -1;
                    pulseFrame = 2;
                }
            }
        } else if (transitionState > 0) {
            if (transitionState == 1) {
                handleSelect(true);
                return;
            }
            if (transitionState == 2) {
                goBack();
                return;
            }
        } else if (holdCounter != 0) {
            pulseFrame = holdCounter;
        } else {
            pulseFrame = 0;
        }
        if (popupTimer >= 0) {
            ++holdCounter;
            if (holdCounter > 1) {
                holdCounter = 1;
            }
        } else {
            --holdCounter;
            if (holdCounter < 0) {
                holdCounter = 0;
            }
        }
        if (popupTimer >= 0) {
            popupTimer -= GameScreen2.frameDelta;
        }
        // Bounce outside special mode. With bounceLimit 0 and velocity 1, scrollAccum goes to 1
        // and back to 0, to -1 and back to 0, to 1 and back to 0, then stops after three steps.
        if (!GameScreen2.inSpecialMode && scrollSteps < 3) {
            scrollAccum += scrollVelocity;
            if (scrollAccum > 0) {
                scrollAccum = 0;
                scrollVelocity = -1;
                ++scrollSteps;
            }
            if (scrollSteps > 0 && scrollAccum < bounceLimit) {
                scrollAccum = bounceLimit;
                scrollVelocity = 1;
                ++scrollSteps;
            }
        }
        // Text scrolling, only with bit 4 set. The touch area is the first body's text rectangle
        // or else the whole viewport. The speed integrates the direction and is capped at
        // maxScrollStep.
        if (screenId > 1000) {
            if ((textFlags & 4) > 0) {
                int areaX = 0;
                int areaY = 0;
                int areaW = screenWidth;
                int areaH = viewportBottom;
                if (mapView != null) {
                    Body object = mapView.firstObject;
                    int textW = listWidth;
                    int textH = LevelView.heightOf(object) - font.getLineHeight();
                    int top = mapView.screenY(mapView.firstObject) - (textH >> 1);
                    int bottom = mapView.screenY(mapView.firstObject) + (textH >> 1);
                    areaX = mapView.screenX(mapView.firstObject) - (textW >> 1);
                    areaY = top;
                    areaW = listWidth;
                    areaH = bottom - top;
                }
                scrollSpeed += scrollDirection;
                // A zero speed is kicked to 1 in the direction of the input. Without 0x10 and
                // without input it becomes 1, so plain text always moves.
                if (scrollSpeed == 0) {
                    if ((textFlags & 0x10) > 0) {
                        if (scrollDirection < 0) {
                            scrollSpeed = -1;
                        }
                        if (scrollDirection > 0) {
                            scrollSpeed = 1;
                        }
                    } else {
                        if (scrollDirection < 0) {
                            scrollSpeed = -1;
                        }
                        if (scrollDirection >= 0) {
                            scrollSpeed = 1;
                        }
                    }
                }
                if (scrollSpeed > maxScrollStep) {
                    scrollSpeed = maxScrollStep;
                }
                if (scrollSpeed < -maxScrollStep) {
                    scrollSpeed = -maxScrollStep;
                }
                // Without input, 0x10 text slows to rest, and other text is pulled to speed 2: 5
                // falls by one each frame, while 1 or any negative value rises.
                if ((textFlags & 0x10) > 0) {
                    if (scrollDirection == 0) {
                        if (scrollSpeed > 0) {
                            --scrollSpeed;
                        }
                        if (scrollSpeed < 0) {
                            ++scrollSpeed;
                        }
                    }
                } else if (scrollDirection == 0) {
                    if (scrollSpeed > 1) {
                        --scrollSpeed;
                    }
                    if (scrollSpeed <= 1) {
                        ++scrollSpeed;
                    }
                }
                int speed = 0;
                // A press inside the area starts dragging. While it lasts, the speed equals the
                // finger movement with its sign reversed, so the text follows the finger.
                if (GameScreen2.pointerEnabled) {
                    if (GameScreen2.pointerDown) {
                        lastPointerPos = GameScreen2.pointerPos;
                        dragLocked = false;
                        textDragging = GameScreen2.inRect(areaX, areaY, areaW, areaH);
                        if (textDragging) {
                            GameScreen2.requestRedraw();
                        }
                        if (!textDragging && GameScreen2.inRect(0, 0, 0, 0)) {
                            textDragging = false;
                            if (GameScreen2.inRect(0, 0, 0, 0)) {
                                dragLocked = true;
                                dragStartPos = GameScreen2.pointerPos;
                            } else {
                                if (GameScreen2.inRect(0, 0, 0, 0)) {
                                    scrollSpeed = -maxScrollStep;
                                }
                                if (GameScreen2.inRect(0, 0, 0, 0)) {
                                    scrollSpeed = maxScrollStep;
                                }
                            }
                        }
                    } else {
                        speed = -(GameScreen2.pointerPos - lastPointerPos);
                        lastPointerPos = GameScreen2.pointerPos;
                    }
                    if (textDragging) {
                        scrollSpeed = speed;
                        if (speed < 0) {
                            hintTimers[0] = 250;
                        }
                        if (speed > 0) {
                            hintTimers[1] = 250;
                        }
                    }
                    if (dragLocked) {
                        int offset;
                        if ((offset = GameScreen2.pointerPos - dragStartPos) < 0) {
                            offset = 0;
                        }
                        if (offset > 0) {
                            offset = 0;
                        }
                        scrollPixels = 0 / 0;
                    }
                } else {
                    textDragging = false;
                    dragLocked = false;
                }
                if (dragLocked) {
                    scrollSpeed = 0;
                }
                if (textDragging) {
                    scrollPixels += scrollSpeed;
                } else if ((textFlags & 0x10) == 16) {
                    // Speed becomes pixels as |speed| * rowHeightPx / 16. It is capped at a
                    // quarter row for 0x10 text, and otherwise at half a row and at least 1; both
                    // caps are at least 2. Row 16 and speed 2 give 2 pixels.
                    int step = Math.abs(scrollSpeed) * rowHeightPx >> 4;
                    int maxStep;
                    if ((maxStep = rowHeightPx >> 2) < 2) {
                        maxStep = 2;
                    }
                    if (step > maxStep) {
                        step = maxStep;
                    }
                    if (scrollSpeed < 0) {
                        step = -step;
                    }
                    scrollPixels += step;
                } else {
                    int step = Math.abs(scrollSpeed) * rowHeightPx >> 4;
                    int maxStep;
                    if ((maxStep = rowHeightPx >> 1) < 2) {
                        maxStep = 2;
                    }
                    if (step > maxStep) {
                        step = maxStep;
                    }
                    if (step < 1) {
                        step = 1;
                    }
                    if (scrollSpeed < 0) {
                        step = -step;
                    }
                    scrollPixels += step;
                }
            }
            if (GameScreen2.pointerUp && dragLocked) {
                dragLocked = false;
            }
            // Range limits. With 0x20 the position is held between textViewHeight and the text
            // height plus half a row; otherwise it wraps to 0 once the text has passed completely.
            // Reaching the end clears listReady, which also releases screen 1200's pendingExit.
            if (!dragLocked) {
                if ((textFlags & 0x20) == 32) {
                    int limit = textLines.length * rowHeightPx + (rowHeightPx >> 1);
                    if (scrollPixels >= limit) {
                        scrollPixels = limit;
                        listReady = false;
                    }
                    if (scrollPixels < textViewHeight) {
                        scrollPixels = textViewHeight;
                    }
                } else {
                    if (scrollPixels >= textLines.length * rowHeightPx + textViewHeight + (rowHeightPx >> 1)) {
                        scrollPixels = 0;
                        listReady = false;
                    }
                    if (scrollPixels < 0) {
                        scrollPixels = 0;
                    }
                }
            }
            // The direction lasts one frame, so held input must set it again each frame.
            scrollDirection = 0;
            if (pendingExit && screenId == 1200 && !listReady) {
                pendingExit = false;
            }
        }

        // Button and hint timers run down in milliseconds.
        for (int i = 0; i < 2; ++i) {
            if (releaseTimers[i] > 0) {
                releaseTimers[i] -= GameScreen2.frameDelta;
            }
        }
        for (int i = 0; i < 2; ++i) {
            if (pressTimers[i] > 0) {
                pressTimers[i] -= GameScreen2.frameDelta;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (hintTimers[i] > 0) {
                hintTimers[i] -= GameScreen2.frameDelta;
            }
        }

        // The 3D view updates last.
        if (mapView != null) {
            mapView.update();
        }
    }

    /**
     * Sizes the list window and keeps the selection inside it. All rows fit when the count is
     * within pageSize; otherwise pageSizeMax rows show, or on screen 700 at most pageSizeLimit.
     * scrollRow moves only as far as needed: 5 rows, scrollRow 1 and selectedRow 8 give scrollRow
     * 4.
     */
    private void clampScroll() {
        int count = 0;
        for (int i = 0; i < visibilityMap[itemIndex].length; ++i) {
            if (visibilityMap[itemIndex][i] > 0) {
                ++count;
            }
        }
        this.visibleRows = count > pageSize ? (screenId == 700 ? ((count < pageSizeLimit) ? count : pageSizeLimit) : pageSizeMax) : count;
        if (selectedRow > scrollRow + visibleRows - 1) {
            while (selectedRow > scrollRow + visibleRows - 1) {
                ++scrollRow;
            }
        }
        if (selectedRow < scrollRow) {
            while (selectedRow < scrollRow) {
                --scrollRow;
            }
        }
    }
}
