/**
 * Keeps up to two Contact nodes between anchorA and anchorB and prepares them for a 16.16
 * fixed-point solver pass; setNodes fills the nodes that step reads. setNodes matches incoming
 * contacts to stored ones by feature and carries over accumulated impulses only when warm starting
 * is on. It merges through a static scratch pair shared by every instance, and count must not
 * exceed two. step gives each node its offsets to both bodies, normal and tangent masses as 2^32
 * divided by summed inverse-mass and inertia terms, and a bias from separation, dt and damping.
 * With friction on, it also applies the stored impulses to both bodies' velocities.
 */
final class ClothSolver
{
	Body anchorA;
	Body anchorB;
	Contact[] nodes = new Contact[2];
	int friction;
	private static Contact[] scratch = new Contact[2];
	ClothSolver next;
	int nodeCount;

	ClothSolver()
	{
		nodes[0] = new Contact();
		nodes[1] = new Contact();
	}

	final void step(int dt)
	{
		Body bodyA = this.anchorA;
		Body bodyB = this.anchorB;
		int damping = 0;
		if (GameScreen2.useDamping)
		{
			damping = 13107;
		}
		for (int k = 0; k < nodeCount; k++)
		{
			Contact node;
			(node = nodes[k]).r1.x = node.position.x - bodyA.position.x;
			node.r1.y = node.position.y - bodyA.position.y;
			node.r2.x = node.position.x - bodyB.position.x;
			node.r2.y = node.position.y - bodyB.position.y;
			int dxA = node.position.x - this.anchorA.position.x;
			int dyA = node.position.y - this.anchorA.position.y;
			int dxB = node.position.x - this.anchorB.position.x;
			int dyB = node.position.y - this.anchorB.position.y;
			int projA = (int) ((long) dxA * node.normal.x >> 16)
					+ (int) ((long) dyA * node.normal.y >> 16);
			int projB = (int) ((long) dxB * node.normal.x >> 16)
					+ (int) ((long) dyB * node.normal.y >> 16);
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
			node.bias = (int) (((long) -damping * dt >> 16) * Math.min(0, node.separation + 655) >> 16);
			if (GameScreen2.useFriction)
			{
				int impX = (int) ((long) node.normalImpulse * node.normal.x >> 16)
						+ (int) ((long) node.tangentImpulse * ny >> 16);
				int impY = (int) ((long) node.normalImpulse * node.normal.y >> 16)
						+ (int) ((long) node.tangentImpulse * negNx >> 16);
				anchorA.velocity.x -= (int) ((long) bodyA.invMass * impX >> 16);
				anchorA.velocity.y -= (int) ((long) bodyA.invMass * impY >> 16);
				anchorA.angularVelocity -= (int) ((long) bodyA.invInertia
						* ((int) ((long) dxA * impY >> 16) - (int) ((long) dyA * impX >> 16)) >> 16);
				anchorB.velocity.x += (int) ((long) bodyB.invMass * impX >> 16);
				anchorB.velocity.y += (int) ((long) bodyB.invMass * impY >> 16);
				anchorB.angularVelocity += (int) ((long) bodyB.invInertia
						* ((int) ((long) dxB * impY >> 16) - (int) ((long) dyB * impX >> 16)) >> 16);
			}
		}
	}

	final void setNodes(Contact[] incoming, int count)
	{
		scratch[0] = GameScreen2.scratchNodeA;
		scratch[1] = GameScreen2.scratchNodeB;
		for (int i = 0; i < count; i++)
		{
			Contact incomingNode = incoming[i];
			int match = -1;
			for (int j = 0; j < nodeCount; j++)
			{
				if (incomingNode.feature == nodes[j].feature)
				{
					match = j;
					break;
				}
			}
			if (match > -1)
			{
				Contact dst = scratch[i];
				Contact src = nodes[match];
				dst.copyFrom(incomingNode);
				if (GameScreen2.useWarmStart)
				{
					dst.normalImpulse = src.normalImpulse;
					dst.tangentImpulse = src.tangentImpulse;
					dst.lambdaB = src.lambdaB;
				}
				else
				{
					dst.normalImpulse = 0;
					dst.tangentImpulse = 0;
					dst.lambdaB = 0;
				}
			}
			else
			{
				scratch[i].copyFrom(incoming[i]);
			}
		}
		for (int i = 0; i < count; i++)
		{
			nodes[i].copyFrom(scratch[i]);
		}
		nodeCount = count;
	}
}
