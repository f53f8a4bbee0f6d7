/**
 * Runs a fixed-point 2D rigid-body world of up to 32 oriented boxes, with positions, velocities
 * and scalars held in 16.16 format. Bodies sit densely in bodies with each body's index equal to
 * its slot, and contact pairs are ClothSolver nodes drawn from a pool of 64 that is split between
 * a free list and an active list. step tests each pair of bodies that is not skipped by flag 0x400
 * or by both having zero invMass, using a separating-axis box test and edge clipping to get up to
 * two contacts per pair, and merges the result into the active list. It then integrates forces,
 * runs the pair pre-steps, applies iterated normal and friction impulses, and finally damps, snaps
 * and integrates velocities into positions and angles. Removing a body unlinks its pairs and
 * renumbers the bodies after it, so pairs, which match by body index, stay consistent.
 */
final class ObjectList
{
	/**
	 * Own copy of the gravity vector; the constructor copies the caller's components into it.
	 */
	Vec2 gravity = new Vec2();
	/**
	 * Fixed array of 32 slots, replaced by reset; only slots below bodyCount are filled, and each
	 * body's index field equals its slot.
	 */
	Body[] bodies;
	/**
	 * All 64 pair nodes ever used; every node is on either freePairs or activePairs, linked
	 * through next.
	 */
	private ClothSolver[] pairPool;
	int bodyCount;
	/**
	 * Head of the singly linked list of unused pair nodes; step pops from it for every candidate
	 * pair and pushes temporaries back.
	 */
	private ClothSolver freePairs;
	/**
	 * Head of the linked list of pairs that currently have contacts; the solver loops in step walk
	 * this list.
	 */
	private ClothSolver activePairs;
	private int iterations = 30;	// Iterations used for solving penetrations
	public static boolean highQuality = true;	// Whether to use the default physics tuning
	
	// Some stats for debugging
	static long stepTime;
	/**
	 * Like stepTime, these hold a millisecond timestamp while step runs and the elapsed
	 * milliseconds once it returns.
	 */
	static long solveTime;
	static long collideTime;
	
	/**
	 * Copies the gravity components, allocates the 64 pair nodes once, then calls reset to build
	 * the empty body array and the free list; argMaxBodies is not read.
	 */
	ObjectList(Vec2 argGravity, int argMaxBodies)
	{
		gravity.x = argGravity.x;
		gravity.y = argGravity.y;
		
		pairPool = new ClothSolver[64];	// Max 64 pairs
		for(int i=0; i < 64; i++)
		{
			pairPool[i] = new ClothSolver();
		}
		
		reset();
	}
	
	/**
	 * Bodies past the 32nd are dropped without notice; an accepted body gets its slot number as
	 * its index, which pair ordering and matching rely on.
	 */
	final void addBody(Body object)
	{
		if (bodyCount >= 32)
		{	
			return;
		}
		object.index = bodyCount;
		bodies[bodyCount++] = object;
	}

	/**
	 * Empties the world by allocating a new 32-slot array and chaining pool nodes 0 to 63 into the
	 * free list, so no pair stays active.
	 */
	final void reset()
	{
		bodyCount = 0;
		bodies = new Body[32];
		freePairs = pairPool[0];
		activePairs = null;
		ClothSolver node = freePairs;
		for(int i = 1; i < 64; ++i){
			node.next = pairPool[i];
			node = node.next;
		}
	}

	/**
	 * Drops every active pair that involves the body but keeps the body in the world; a body not
	 * found among the first bodyCount slots leaves everything unchanged.
	 */
	final void removeContactsFor(Body object)
	{
		int index = -1;

		for(int i = 0; i < bodyCount; i++)
		{
			if ( bodies[i] == object )
			{
				index = i;
				break;
			}
		}

		// If the object isn't in the world, do nothing
		if (index < 0)
		{
			return;
		}

		ClothSolver next;
		ClothSolver solver = activePairs;
		while(solver != null)
		{
			next = solver.next;
			if ( solver.anchorA == object || solver.anchorB == object )
			{
				// removePair unlinks the current node but leaves it to the caller, which returns it
				// to the free list. The scan then restarts from the head.
				removePair(solver);
				releasePair(solver);
				// Restarting from the head keeps the scan on the active list, because the released
				// node's next now points into the free list.
				next = activePairs;
			}

			solver = next;
		}
	}

	/**
	 * Same pair removal as removeContactsFor, followed by taking the body out of the array.
	 */
	final void removeBody(Body object)
	{
		// Linear search for the body
		int index = -1;

		for(int i = 0; i < bodyCount; i++)
		{
			if ( bodies[i] == object )
			{
				index = i;
				break;
			}
		}

		// If the object isn't in the world, do nothing
		if (index < 0)
		{
			return;
		}

		ClothSolver next;
		ClothSolver solver = activePairs;
		while(solver != null)
		{
			next = solver.next;
			if ( solver.anchorA == object || solver.anchorB == object )
			{
				removePair(solver);
				releasePair(solver);
				next = activePairs;
			}

			solver = next;
		}

		bodies[index] = null;

		// Shift the remaining bodies down and renumber them
		for(int i = index; i < bodyCount-1; i++)
		{
			bodies[i] = bodies[i+1];
			bodies[i].index = i;
		}

		bodyCount--;
	}
	
	/**
	 * timeStep and accumulateImpulse are not read; the step length is the constant 3276 and
	 * accumulation follows GameScreen2.accumulateImpulses.
	 */
	final void step(int timeStep, boolean accumulateImpulse)
	{
		int i;
		stepTime = System.currentTimeMillis();
		
		collideTime = System.currentTimeMillis();

		// Detect all collisions
		for(i=0; i<bodyCount; i++)
		{
			Body a = bodies[i];
			// Bodies with flag bit 0x400 set take no part in collision detection, on either side
			// of a pair.
			if( (a.flags & 0x400) == 1024 ){
				continue;
			}
			for(int j=i+1; j<bodyCount; j++)
			{
				if(i == j)
				{
					continue;
				}
				Body b = bodies[j];
				if((b.flags & 0x400) == 1024){
					continue;
				}
				// Skip pairs where neither body can move
				if(a.invMass == 0 && b.invMass == 0)
				{
					continue;
				}

				// Takes a node from the free list for this candidate pair; it either becomes or
				// updates an active pair, or goes back to the free list at the end of this
				// iteration.
				ClothSolver pair = freePairs;
				freePairs = freePairs.next;
				pair.next = null;

				// Ordering so that anchorA always has the lower index makes the same two bodies
				// give the same pair, which the active-list lookup below depends on.
				if(a.index < b.index)
				{
					pair.anchorA = a;
					pair.anchorB = b;
				}
				else
				{
					pair.anchorA = b;
					pair.anchorB = a;
				}
				
				int contactCount;
				
				Contact[] nodes = pair.nodes;
				Body bodyA = pair.anchorA;
				Body bodyB = pair.anchorB;
			
				// Shared scratch vectors and matrices in GameScreen2 are overwritten for every
				// pair, so nothing here may keep references to them across pairs.
				Vec2 aExtents = GameScreen2.extentsA;
				Vec2 bExtents = GameScreen2.extentsB;
				// Half extents come from size by an arithmetic shift, so an odd size loses its
				// lowest unit.
				aExtents.x = bodyA.size.x >> 1;
				aExtents.y = bodyA.size.y >> 1;
				bExtents.x = bodyB.size.x >> 1;
				bExtents.y = bodyB.size.y >> 1;
				
				Mat22 aRot = GameScreen2.rotA;
				Mat22 bRot = GameScreen2.rotB;
				aRot.setRotation(bodyA);
				bRot.setRotation(bodyB);
				
				// Transposed rotations, taking world vectors into body space
				Mat22 xfA = GameScreen2.rotAT;
				Mat22 xfB = GameScreen2.rotBT;
				xfA.set( aRot.col1.x, aRot.col2.x, aRot.col1.y, aRot.col2.y );
				xfB.set( bRot.col1.x, bRot.col2.x, bRot.col1.y, bRot.col2.y );
				
				int dpx = bodyB.position.x - bodyA.position.x;
				int dpy = bodyB.position.y - bodyA.position.y;
				
				// Transform vector separating objects from world to body A local space
				int cx = (int) ((long) xfA.col1.x*dpx>>16);
				cx += (int) ((long) xfA.col2.x*dpy>>16);
				int cy = (int) ((long) xfA.col1.y*dpx>>16);
				cy += (int) ((long) xfA.col2.y*dpy>>16);
				
				// Transform vector separating objects from world to body B local space
				int dx = (int) ((long) xfB.col1.x*dpx>>16);
				dx += (int) ((long) xfB.col2.x*dpy>>16);
				int dy = (int) ((long) xfB.col1.y*dpx>>16);
				dy += (int) ((long) xfB.col2.y*dpy>>16);
				
				// Transform rotation matrix of B into local space of A, and store absolute value
				Mat22 absRot = GameScreen2.absC;
				absRot.col1.x = (int) ((long) xfA.col1.x*bRot.col1.x>>16);
				absRot.col1.x += (int) ((long) xfA.col2.x*bRot.col1.y>>16);
				absRot.col1.x = Math.abs(absRot.col1.x);
				absRot.col1.y = (int) ((long) xfA.col1.y*bRot.col1.x>>16);
				absRot.col1.y += (int) ((long) xfA.col2.y*bRot.col1.y>>16);
				absRot.col1.y = Math.abs(absRot.col1.y);
				absRot.col2.x = (int) ((long) xfA.col1.x*bRot.col2.x>>16);
				absRot.col2.x += (int) ((long) xfA.col2.x*bRot.col2.y>>16);
				absRot.col2.x = Math.abs(absRot.col2.x);
				absRot.col2.y = (int) ((long) xfA.col1.y*bRot.col2.x>>16);
				absRot.col2.y += (int) ((long) xfA.col2.y*bRot.col2.y>>16);
				absRot.col2.y = Math.abs(absRot.col2.y);
				
				// Find length of overlap on separating axes; if we find any
				// separating axis, then there is no collision
				int faceAX = Math.abs(cx) - aExtents.x
						- ((int) ((long) absRot.col1.x*bExtents.x>>16) + (int) ((long) absRot.col2.x*bExtents.y>>16));
				int faceAY = Math.abs(cy) - aExtents.y
						- ((int) ((long) absRot.col1.y*bExtents.x>>16) + (int) ((long) absRot.col2.y*bExtents.y>>16));
				if(faceAX <= 0 && faceAY <= 0)
				{
					int faceBX = Math.abs(dx)
							- ((int) ((long) absRot.col1.x*aExtents.x>>16) + (int) ((long) absRot.col1.y*aExtents.y>>16))
							- bExtents.x;
					int faceBY = Math.abs(dy)
							- ((int) ((long) absRot.col2.x*aExtents.x>>16) + (int) ((long) absRot.col2.y*aExtents.y>>16))
							- bExtents.y;
					if(faceBX <= 0 && faceBY <= 0)
					{
						// Now we know that an overlap exists
						// Let us find the axis of least penetration
						Vec2 normal = GameScreen2.contactNormal;
						ContactSolver.rotA = aRot;
						ContactSolver.rotB = bRot;
						// Axis codes are 0 and 1 for A's x and y faces and 2 and 3 for B's x and y
						// faces; the normal is flipped so it points from A toward B.
						int axis = 0;
						int separation = faceAX;
						
						normal.x = -aRot.col1.x;
						normal.y = -aRot.col1.y;
						if(cx > 0)
						{
							normal.x = aRot.col1.x;
							normal.y = aRot.col1.y;
						}
						
						// A later axis replaces the current one only if its separation exceeds
						// 62259/65536 (about 0.95) times the current one plus 655/65536 of an
						// extent. Example: faceAX = -100 and aExtents.y = 1000 give a bar of -95 +
						// 9 = -86, so faceAY = -90 keeps axis 0.
						int relativeTolerance = 62259;
						if ( faceAY > (int) (((long) relativeTolerance*separation>>16) + ((long) 655*aExtents.y>>16)) )
						{
							axis = 1;
							separation = faceAY;
							if(cy > 0)
							{
								normal.x = aRot.col2.x;
								normal.y = aRot.col2.y;
							}
							else
							{
								normal.x = -aRot.col2.x;
								normal.y = -aRot.col2.y;
							}
						}
						
						if ( faceBX > (int) (((long) relativeTolerance*separation>>16) + ((long) 655*bExtents.x>>16)) )
						{
							axis = 2;
							separation = faceBX;
							if(dx > 0)
							{
								normal.x = bRot.col1.x;
								normal.y = bRot.col1.y;
							}
							else
							{
								normal.x = -bRot.col1.x;
								normal.y = -bRot.col1.y;
							}
						}
						
						if ( faceBY > (int) (((long) relativeTolerance*separation>>16) + ((long) 655*bExtents.y>>16)) )
						{
							axis = 3;
							if(dy > 0)
							{
								normal.x = bRot.col2.x;
								normal.y = bRot.col2.y;
							}
							else
							{
								normal.x = -bRot.col2.x;
								normal.y = -bRot.col2.y;
							}
						}
						
						// Publishes the reference axis on ContactSolver, and the switch below
						// reads it back from there.
						ContactSolver.axis = axis;
						
						// The face on the reference axis gives the front plane; the incident
						// edge of the other box is clipped against the two side planes.
						Vec2 frontNormal = GameScreen2.frontNormal;
						Vec2 sideNormal = GameScreen2.sideNormal;
						ClipVertex incident1 = GameScreen2.incidentEdge1;
						ClipVertex incident2 = GameScreen2.incidentEdge2;
						
						// For the chosen reference face, front is the plane offset of that face
						// along frontNormal, and negSide and posSide bound the face's side planes;
						// the edge codes are passed to clip with them.
						int front = 0;
						int negSide = 0;
						int posSide = 0;
						int negEdge = 0;
						int posEdge = 0;
						int side;
						switch(ContactSolver.axis)
						{
						case 0:
							frontNormal.x = normal.x;
							frontNormal.y = normal.y;
							front = (int) ((long) bodyA.position.x*frontNormal.x>>16)
									+ (int) ((long) bodyA.position.y*frontNormal.y>>16) + aExtents.x;
							sideNormal.x = aRot.col2.x;
							sideNormal.y = aRot.col2.y;
							side = (int) ((long) bodyA.position.x*sideNormal.x>>16)
									+ (int) ((long) bodyA.position.y*sideNormal.y>>16);
							negSide = -side + aExtents.y;
							posSide = side + aExtents.y;
							negEdge = 4;
							posEdge = 1;
							ContactSolver.computeIncidentEdge(incident1, incident2, bExtents, bodyB.position, bRot, frontNormal);
							break;
						case 1:
							frontNormal.x = normal.x;
							frontNormal.y = normal.y;
							front = (int) ((long) bodyA.position.x*frontNormal.x>>16)
									+ (int) ((long) bodyA.position.y*frontNormal.y>>16) + aExtents.y;
							sideNormal.x = aRot.col1.x;
							sideNormal.y = aRot.col1.y;
							side = (int) ((long) bodyA.position.x*sideNormal.x>>16)
									+ (int) ((long) bodyA.position.y*sideNormal.y>>16);
							negSide = -side + aExtents.x;
							posSide = side + aExtents.x;
							negEdge = 3;
							posEdge = 5;
							ContactSolver.computeIncidentEdge(incident1, incident2, bExtents, bodyB.position, bRot, frontNormal);
							break;
						case 2:
							// When B owns the reference face, frontNormal is the reverse of normal
							// so that it points out of B toward A.
							frontNormal.x = -normal.x;
							frontNormal.y = -normal.y;
							front = (int) ((long) bodyB.position.x*frontNormal.x>>16)
									+ (int) ((long) bodyB.position.y*frontNormal.y>>16) + bExtents.x;
							sideNormal.x = bRot.col2.x;
							sideNormal.y = bRot.col2.y;
							side = (int) ((long) bodyB.position.x*sideNormal.x>>16)
									+ (int) ((long) bodyB.position.y*sideNormal.y>>16);
							negSide = -side + bExtents.y;
							posSide = side + bExtents.y;
							negEdge = 4;
							posEdge = 1;
							ContactSolver.computeIncidentEdge(incident1, incident2, aExtents, bodyA.position, aRot, frontNormal);
							break;
						case 3:
							frontNormal.x = -normal.x;
							frontNormal.y = -normal.y;
							front = (int) ((long) bodyB.position.x*frontNormal.x>>16)
									+ (int) ((long) bodyB.position.y*frontNormal.y>>16) + bExtents.y;
							sideNormal.x = bRot.col1.x;
							sideNormal.y = bRot.col1.y;
							side = (int) ((long) bodyB.position.x*sideNormal.x>>16)
									+ (int) ((long) bodyB.position.y*sideNormal.y>>16);
							negSide = -side + bExtents.x;
							posSide = side + bExtents.x;
							negEdge = 3;
							posEdge = 5;
							ContactSolver.computeIncidentEdge(incident1, incident2, aExtents, bodyA.position, aRot, frontNormal);
							break;
						default:
							break;
						}
						
						ClipVertex[] clipPoints1 = GameScreen2.clipPoints1;
						ClipVertex[] clipPoints2 = GameScreen2.clipPoints2;
						boolean clipped;
						
						// Clip against the negative side plane, then against the positive one
						sideNormal.x = -sideNormal.x;
						sideNormal.y = -sideNormal.y;
						if(ContactSolver.clip(clipPoints1, incident1, incident2, sideNormal, negSide, (char)negEdge) < 2)
						{
							clipped = false;
						}
						else
						{
							sideNormal.x = -sideNormal.x;
							sideNormal.y = -sideNormal.y;
						
							if(ContactSolver.clip(clipPoints2, clipPoints1[0], clipPoints1[1], sideNormal, posSide, (char)posEdge) < 2)
							{
								clipped = false;
							}
							else
							{
								ContactSolver.frontOffset = front;
								ContactSolver.clipPoints = clipPoints2;
								clipped = true;
							}
						}
						
						if(clipped)
						{
							int referenceAxis = ContactSolver.axis;
							ClipVertex[] clipPoints = ContactSolver.clipPoints;
							int frontOffset = ContactSolver.frontOffset;
							
							// Only clipped points at or behind the front plane become contacts, so
							// a pair gets zero, one or two contacts.
							int count = 0;
							
							for(int k=0; k<2; k++)
							{
								ClipVertex vertex = clipPoints[k];
								int distance;
								
								distance = (int) ((long) frontNormal.x*vertex.position.x>>16)
										+ (int) ((long) frontNormal.y*vertex.position.y>>16) - frontOffset;
								
								// Accept if below the front plane
								if(distance <= 0)
								{
									Contact c = nodes[count];
									c.separation = distance;
									c.normal.x = normal.x;
									c.normal.y = normal.y;
									// The contact point is moved back along frontNormal by its
									// depth, which places it on the reference face.
									c.position.x = vertex.position.x - (int) ((long) distance*frontNormal.x>>16);
									c.position.y = vertex.position.y - (int) ((long) distance*frontNormal.y>>16);
									c.feature = vertex.index;
			
									if(referenceAxis == 2 || referenceAxis == 3)
									{
										// Swap byte 0 with byte 2 and byte 1 with byte 3 of the feature id
										int feature = c.feature;
										int lowByte = feature & 0xff;
										int swapped = feature & ~(feature & 0xff) | feature >> 16 & 0xff & 0xff;
										swapped = swapped & ~((swapped >> 16 & 0xff) << 16) | (lowByte & 0xff) << 16;
										int secondByte = swapped >> 8 & 0xff;
										swapped = swapped & ~((swapped >> 8 & 0xff) << 8) | (swapped >>> 24 & 0xff) << 8;
										c.feature = swapped & ~(swapped >>> 24 << 24) | (secondByte & 0xff) << 24;
									}
									count++;
								}
							}
							contactCount = count;
						}
						else
						{
							contactCount = 0;
						}
					}
					else
					{
						contactCount = 0;
					}
				}
				else
				{
					contactCount = 0;
				}
				
				pair.nodeCount = contactCount;
				if(pair.nodeCount > 0)
				{
					// Pair friction is the square root of the product of the two bodies' friction
					// values, computed in 16.16.
					pair.friction = GameScreen2.sqrt((int) ((long) pair.anchorA.friction*pair.anchorB.friction>>16));
					GameScreen2.onContact(pair.anchorA, pair.anchorB);
				}
				
				// An existing active pair of the same two bodies receives the new contacts and the
				// temporary node goes back to the free list; otherwise the temporary becomes a new
				// active pair at the head.
				if(pair.nodeCount > 0){
					// Look for an active pair of the same two bodies
					ClothSolver existing = activePairs;
					while(existing != null){
						if( existing.anchorA.index == pair.anchorA.index && existing.anchorB.index == pair.anchorB.index) {
							break;
						}
						existing = existing.next;
					}
					
					if(existing != null){
						existing.setNodes(pair.nodes, pair.nodeCount);
						pair.next = freePairs;
						freePairs = pair;
					} else {
						
						pair.next = activePairs;
						activePairs = pair;
					}
					continue;
				} else {
					// With no contacts, removePair unlinks and frees any active pair of these two
					// bodies; the temporary node itself is not in the active list, so it is freed
					// here.
					removePair(pair);
					pair.next = freePairs;
					freePairs = pair;
				}
			}
		}
		
		collideTime = System.currentTimeMillis() - collideTime;
		solveTime = System.currentTimeMillis();

		// Fixed-point thresholds below which steps and velocities are snapped to zero
		int velocitySlop = 563;
		int forceSlop = 281;
		int angularVelocitySlop = 555;
		int torqueSlop = 277;
		int angleStepSlop = 100;
		int angleIndexSlop = 6;
		int positionStepSlop = 500;

		if (!highQuality)
		{
			switch(GameScreen2.levelIndex)
			{
			case 3:
			case 9:
			case 29:
			break;
			default:
			{
				velocitySlop = 281;
				forceSlop = 140;
				angularVelocitySlop = 277;
				torqueSlop = 138;
				angleStepSlop = 50;
				angleIndexSlop = 3;
				positionStepSlop = 250;
				break;
			}
			}
		}

		// Integrate forces into velocities; 3276 is the time step in 16.16 fixed point
		for(i=0; i<bodyCount; i++)
		{
			Body a = bodies[i];

			if( a.invMass == 0){
				continue;
			}
			// dv = 3276 * (gravity + invMass * force) >> 16. Example: gravity.y = 655360 and no
			// force give 32760, above forceSlop 281, so it is added to the velocity.
			int dvx = (int) ((long) 3276*(gravity.x + (int) ((long) a.invMass*a.force.x>>16)) >> 16);
			int dvy = (int) ((long) 3276*(gravity.y + (int) ((long) a.invMass*a.force.y>>16)) >> 16);
			if(Math.abs(dvx) <= forceSlop)
			{
				dvx = 0;
			}
			if(Math.abs(dvy) <= forceSlop)
			{
				dvy = 0;
			}
			a.velocity.x += dvx;
			a.velocity.y += dvy;

			if(Math.abs(a.velocity.x) <= velocitySlop )
			{
				a.velocity.x = 0;
			}
			if( Math.abs(a.velocity.y) <= velocitySlop)
			{
				a.velocity.y = 0;
			}
		
			// Torque is not applied, so the angular step is always zero
			int dw;
			if(Math.abs(dw = (int) (0L >> 32)) <= torqueSlop)
			{
				dw = 0;
			}
			a.angularVelocity += dw;
			if(Math.abs(a.angularVelocity) <= angularVelocitySlop)
			{
				a.angularVelocity = 0;
			}

			// Linear speeds are clamped to plus or minus 5898240 (90.0 in 16.16) and angular speed
			// to plus or minus 102943 (about 1.571).
			if(a.velocity.x < -5898240){
				a.velocity.x = -5898240;
			}
			if(a.velocity.x > 5898240) {
				a.velocity.x = 5898240;
			}
			if(a.velocity.y < -5898240){
				a.velocity.y = -5898240;
			}
			if(a.velocity.y > 5898240) {
				a.velocity.y = 5898240;
			}
			if(a.angularVelocity < -102943){
				a.angularVelocity = -102943;
			}
			if(a.angularVelocity > 102943){
				a.angularVelocity = 102943;
			}
		}
	
		// Perform pre-steps
		ClothSolver solver = activePairs;
		while(solver != null)
		{
			// 65536*20 is 20.0 in 16.16, the reciprocal of the 3276 time step used above.
			solver.step(65536*20);
			solver = solver.next;
		}

		// Perform iterations
		int iterations = this.iterations;
		// Only low-quality mode in gameMode 1 overrides the iteration count, using a per-level
		// value.
		if (!highQuality && GameScreen2.gameMode == 1)
		{
			switch(GameScreen2.levelIndex)
			{
			case 3:
				iterations = 16;
				break;
			case 9:
				iterations = 18;
				break;
			case 29:
				iterations = 30;
				break;
			default:
				iterations = 9;
			}
		}

		// Iterate on all contact constraints
		for(i=iterations; i>0; i--)
		{
			solver = activePairs;
			while(solver != null)
			{
				final Body A = solver.anchorA;
				final Body B = solver.anchorB;
				final Contact[] nodes = solver.nodes;


				for(int j=0; j<solver.nodeCount; j++)
				{
					Contact c = nodes[j];
				
					// Relative velocity at the contact
					int dvx = B.velocity.x;
					dvx -= (int) ((long) B.angularVelocity*c.r2.y>>16);
					dvx -= A.velocity.x;
					dvx -= (int) ((long) -A.angularVelocity*c.r1.y>>16);
					
					int dvy = B.velocity.y;
					dvy += (int) ((long) B.angularVelocity*c.r2.x>>16);
					dvy -= A.velocity.y;
					dvy -= (int) ((long) A.angularVelocity*c.r1.x>>16);

					// Normal impulse, kept non-negative
					int nImp = (int) ((long) c.massNormal
							* (-((int) ((long) dvx*c.normal.x>>16) + (int) ((long) dvy*c.normal.y>>16)) + c.bias) >> 16);
					// When accumulating, the running total is clamped at zero and only the change
					// is applied. Example: total 100 and a new -150 give max(-50, 0) = 0, so -100
					// is applied.
					if(GameScreen2.accumulateImpulses)
					{
						int oldImp = c.normalImpulse;
						c.normalImpulse = Math.max(oldImp + nImp, 0);
						nImp = c.normalImpulse - oldImp;
					}
					else
					{
						nImp = Math.max(nImp, 0);
					}

					{
						int impx = (int) ((long) nImp*c.normal.x>>16);
						int impy = (int) ((long) nImp*c.normal.y>>16);
					
						// Impulse P is taken from A and given to B, each scaled by inverse mass,
						// with angular change invInertia times the cross product of the lever arm
						// and P.
						A.velocity.x -= (int) ((long) A.invMass*impx>>16);
						A.velocity.y -= (int) ((long) A.invMass*impy>>16);
						A.angularVelocity -= (int) ((long) A.invInertia
								* ((int) ((long) c.r1.x*impy>>16) - (int) ((long) c.r1.y*impx>>16)) >> 16);
					
						B.velocity.x += (int) ((long) B.invMass*impx>>16);
						B.velocity.y += (int) ((long) B.invMass*impy>>16);
						B.angularVelocity += (int) ((long) B.invInertia
								* ((int) ((long) c.r2.x*impy>>16) - (int) ((long) c.r2.y*impx>>16)) >> 16);
					}

					// Friction impulse along the tangent, from the relative velocity computed above
					int tImp = (int) ((long) c.massTangent
							* ((int) ((long) -dvx*c.normal.y>>16) + (int) ((long) dvy*c.normal.x>>16)) >> 16);
				
					if(GameScreen2.accumulateImpulses){
						// Friction is bounded by friction times the accumulated normal impulse, so
						// a contact with no normal impulse gets no friction.
						int maxImp = (int) ((long) solver.friction*c.normalImpulse>>16);
						int oldTan = c.tangentImpulse;
						int newTan = oldTan + tImp;
						if(newTan < -maxImp)
						{
							newTan = -maxImp;
						}
						else if(newTan > maxImp)
						{
							newTan = maxImp;
						}
						c.tangentImpulse = newTan;
						tImp = c.tangentImpulse - oldTan;
					}else{
						int maxImp = (int) ((long) solver.friction*c.normalImpulse>>16);
						tImp = Math.max(-maxImp, Math.min(tImp, maxImp));
					}
					{
						int impx = (int) ((long) tImp*c.normal.y>>16);
						int impy = (int) ((long) tImp*-c.normal.x>>16);
					
						A.velocity.x -= (int) ((long) A.invMass*impx>>16);
						A.velocity.y -= (int) ((long) A.invMass*impy>>16);
						A.angularVelocity -= (int) ((long) A.invInertia
								* ((int) ((long) c.r1.x*impy>>16) - (int) ((long) c.r1.y*impx>>16)) >> 16);

						B.velocity.x += (int) ((long) B.invMass*impx>>16);
						B.velocity.y += (int) ((long) B.invMass*impy>>16);
						B.angularVelocity += (int) ((long) B.invInertia
								* ((int) ((long) c.r2.x*impy>>16) - (int) ((long) c.r2.y*impx>>16)) >> 16);
					}
				}

				solver = solver.next;
			}
		}
                          
		// 65280/65536 scales velocities by about 0.996 each step; low-quality mode uses per-level
		// damping and snap thresholds.
		int velocityDamping = 65280;
		int velocitySleepingThreshold = 6553;
		if (!highQuality)
		{
			switch(GameScreen2.levelIndex)
			{
			case 3:
				velocityDamping = 65504;
				velocitySleepingThreshold = 3553;
				break;
			case 9:
			case 29:
				velocityDamping = 65472;
				velocitySleepingThreshold = 4253;
				break;
			default:
				velocityDamping = 65520;
				velocitySleepingThreshold = 2553;
				break;
			}
		}

		// Damp velocities and integrate them into positions and angles
		for(i=0; i<bodyCount; i++)
		{
			Body a = bodies[i];
			a.velocity.x = (int) ((long) a.velocity.x*velocityDamping>>16); 
			a.velocity.y = (int) ((long) a.velocity.y*velocityDamping>>16);
			a.angularVelocity = (int) ((long) a.angularVelocity*velocityDamping>>16);
		
			// Snap to zero when velocity is very low to reduce jittering
			if(Math.abs(a.velocity.x) < velocitySleepingThreshold)
			{
				a.velocity.x = 0;
			}
			if(Math.abs(a.velocity.y) < velocitySleepingThreshold)
			{
				a.velocity.y = 0;
			}
		
			// The step is 3276 * v >> 16. Example: v = 6553 passes the sleeping threshold of 6553,
			// but the step is 327, at most 500, so both step and velocity become zero.
			int xmv = (int) ((long) 3276*a.velocity.x >> 16);
			int ymv = (int) ((long) 3276*a.velocity.y >> 16);

			if(Math.abs(xmv) <= positionStepSlop) {
				xmv = 0;
				a.velocity.x = 0;
			}
			if(Math.abs(ymv) <= positionStepSlop) {
				ymv = 0;
				a.velocity.y = 0;
			}

			a.position.x += xmv;
			a.position.y += ymv;

			int angleStep = (int) ((long) 3276*a.angularVelocity >> 16);
			if(Math.abs(angleStep) <= angleStepSlop) {
				angleStep = 0;
			}
			a.angle += angleStep;

			// A change of at most angleIndexSlop keeps the previous index, so small wobbles do not
			// change the table lookup.
			a.angleIndex = (int) ((long) a.angle * GameScreen2.angleScale >> 12);

			if( Math.abs(a.angleIndex - a.lastAngleIndex) <= angleIndexSlop){
				a.angleIndex = a.lastAngleIndex;
			}else{
				a.lastAngleIndex = a.angleIndex;
			}
			// Wrapping keeps the index between 0 and fullTurn before its integer part indexes the
			// sine and cosine tables.
			while(a.angleIndex < 0){
				a.angleIndex += GameScreen2.fullTurn;
			}
			while(a.angleIndex > GameScreen2.fullTurn){
				a.angleIndex -= GameScreen2.fullTurn;
			}
		
			a.sin = GameScreen2.sinTable[a.angleIndex>>16];
			a.cos = GameScreen2.cosTable[a.angleIndex>>16];

			// Recompute the rotated bounding extents, enlarged by 1.5
			if ( GameScreen2.updateBounds )
			{
				GameScreen2.rotAT.setRotation(a);
				// Each bounding half extent is |R| times the half size, scaled by 98304 (1.5 in
				// 16.16).
				a.boundsHalfWidth = (int) ((((long) a.halfWidth*Math.abs(GameScreen2.rotAT.col1.x) >> 16)
						+ ((long) a.halfHeight*Math.abs(GameScreen2.rotAT.col2.x) >> 16)) * 98304L >> 16);
				a.boundsHalfHeight = (int) ((((long) a.halfWidth*Math.abs(GameScreen2.rotAT.col1.y) >> 16)
						+ ((long) a.halfHeight*Math.abs(GameScreen2.rotAT.col2.y) >> 16)) * 98304L >> 16);
			}
		
			// Reset forces
			a.force.x = 0;
			a.force.y = 0;
			a.torque = 0;
		}
	
		solveTime = System.currentTimeMillis() - solveTime;
		stepTime = System.currentTimeMillis() - stepTime;
	}
	
	/**
	 * Pushes a node onto the head of the free list; it must already be unlinked from the active
	 * list.
	 */
	private void releasePair(ClothSolver pair)
	{
		pair.next = freePairs;
		freePairs = pair;
	}

	/**
	 * Unlinks the first active pair whose body indices match pair's. If that node is a different
	 * one it is freed here; if it is pair itself the caller must free it. With no match nothing
	 * changes.
	 */
	private void removePair(ClothSolver pair)
	{
		// Find candidate pair
		boolean found = false;
		ClothSolver solver = activePairs;
		ClothSolver before = null;
		while(solver != null)
		{
			// Match the pair by body indices
			if( solver.anchorA.index == pair.anchorA.index )
			{
				if ( solver.anchorB.index == pair.anchorB.index )
				{
					found = true;
					break;
				}
			}
			before = solver;
			solver = solver.next;
		}

		if ( !found )
		{
			return;
		}

		if( before != null )
		{
			before.next = solver.next;

			if( solver != pair )
			{
				releasePair(solver);
			}
			return;
		}

		// A match with no predecessor is the head, so the head advances past it.
		before = activePairs;
		activePairs = activePairs.next;

		if( before != pair )
		{
			releasePair(before);
		}
	}
}
