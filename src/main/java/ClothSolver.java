final class ClothSolver
{
	Body anchorA;
	Body anchorB;
	Particle[] nodes = new Particle[2];
	int iterations;
	private static Particle[] scratch = new Particle[2];
	ClothSolver next;
	int nodeCount;

	ClothSolver()
	{
		nodes[0] = new Particle();
		nodes[1] = new Particle();
	}

	/**
	 * Builds per-node effective masses for the normal and tangent directions from both bodies'
	 * inverse mass and inertia, then optionally applies last step's impulses.
	 */
	final void step(int dt)
	{
		Body bodyA = this.anchorA;
		Body bodyB = this.anchorB;
		int damping = 0;
		if (GameScreen2.useDamping)
		{
			// 13107 is 0.2 in 16.16 fixed point.
			damping = 13107;
		}
		for (int k = 0; k < nodeCount; k++)
		{
			Particle node;
			(node = nodes[k]).offsetA.x = node.pos.x - bodyA.pos.x;
			node.offsetA.y = node.pos.y - bodyA.pos.y;
			node.offsetB.x = node.pos.x - bodyB.pos.x;
			node.offsetB.y = node.pos.y - bodyB.pos.y;
			int dxA = node.pos.x - this.anchorA.pos.x;
			int dyA = node.pos.y - this.anchorA.pos.y;
			int dxB = node.pos.x - this.anchorB.pos.x;
			int dyB = node.pos.y - this.anchorB.pos.y;
			int projA = (int) ((long) dxA * node.normal.x >> 16)
					+ (int) ((long) dyA * node.normal.y >> 16);
			int projB = (int) ((long) dxB * node.normal.x >> 16)
					+ (int) ((long) dyB * node.normal.y >> 16);
			// 4294967296 is 1.0 squared in 16.16, so the quotient is the reciprocal mass in 16.16.
			// A zero denominator throws ArithmeticException.
			node.massNormal = (int) (4294967296L / (bodyA.invMass + anchorB.invMass
					+ (int) ((long) this.anchorA.invInertia
							* ((int) ((long) dxA * dxA >> 16) + (int) ((long) dyA * dyA >> 16) - (int) ((long) projA * projA >> 16)) >> 16)
					+ (int) ((long) this.anchorB.invInertia
							* ((int) ((long) dxB * dxB >> 16) + (int) ((long) dyB * dyB >> 16) - (int) ((long) projB * projB >> 16)) >> 16)));
			int ny = node.normal.y;
			int negNx = -node.normal.x;
			int tanA = (int) ((long) dxA * ny >> 16) + (int) ((long) dyA * negNx >> 16);
			int tanB = (int) ((long) dxB * ny >> 16) + (int) ((long) dyB * negNx >> 16);
			node.massTangent = (int) (4294967296L / (bodyA.invMass + bodyB.invMass
					+ (int) ((long) this.anchorA.invInertia
							* ((int) ((long) dxA * dxA >> 16) + (int) ((long) dyA * dyA >> 16) - (int) ((long) tanA * tanA >> 16)) >> 16)
					+ (int) ((long) this.anchorB.invInertia
							* ((int) ((long) dxB * dxB >> 16) + (int) ((long) dyB * dyB >> 16) - (int) ((long) tanB * tanB >> 16)) >> 16)));
			// Only slack below -655 (about -0.01) produces bias.
			node.bias = (int) (((long) -damping * dt >> 16) * Math.min(0, node.slack + 655) >> 16);
			if (GameScreen2.useFriction)
			{
				int impX = (int) ((long) node.lambdaN * node.normal.x >> 16)
						+ (int) ((long) node.lambdaT * ny >> 16);
				int impY = (int) ((long) node.lambdaN * node.normal.y >> 16)
						+ (int) ((long) node.lambdaT * negNx >> 16);
				// Applies the warm-start impulse equally and oppositely to the two bodies.
				anchorA.vel.x -= (int) ((long) bodyA.invMass * impX >> 16);
				anchorA.vel.y -= (int) ((long) bodyA.invMass * impY >> 16);
				anchorA.angVel -= (int) ((long) bodyA.invInertia
						* ((int) ((long) dxA * impY >> 16) - (int) ((long) dyA * impX >> 16)) >> 16);
				anchorB.vel.x += (int) ((long) bodyB.invMass * impX >> 16);
				anchorB.vel.y += (int) ((long) bodyB.invMass * impY >> 16);
				anchorB.angVel += (int) ((long) bodyB.invInertia
						* ((int) ((long) dxB * impY >> 16) - (int) ((long) dyB * impX >> 16)) >> 16);
			}
		}
	}

	/**
	 * count may be at most two, the size of nodes and scratch.
	 */
	final void setNodes(Particle[] incoming, int count)
	{
		scratch[0] = GameScreen2.scratchNodeA;
		scratch[1] = GameScreen2.scratchNodeB;
		for (int i = 0; i < count; i++)
		{
			Particle incomingNode = incoming[i];
			int match = -1;
			for (int j = 0; j < nodeCount; j++)
			{
				// Matching ids carry the previous accumulated impulses forward so the solver
				// warm-starts.
				if (incomingNode.id == nodes[j].id)
				{
					match = j;
					break;
				}
			}
			if (match > -1)
			{
				Particle dst = scratch[i];
				Particle src = nodes[match];
				dst.copyFrom(incomingNode);
				if (GameScreen2.useWarmStart)
				{
					dst.lambdaN = src.lambdaN;
					dst.lambdaT = src.lambdaT;
					dst.lambdaB = src.lambdaB;
				}
				else
				{
					dst.lambdaN = 0;
					dst.lambdaT = 0;
					dst.lambdaB = 0;
				}
			}
			else
			{
				scratch[i].copyFrom(incoming[i]);
			}
		}
		// Copied after matching so reads of the old nodes are not overwritten mid-loop.
		for (int i = 0; i < count; i++)
		{
			nodes[i].copyFrom(scratch[i]);
		}
		nodeCount = count;
	}
}
