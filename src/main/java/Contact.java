/**
 * One contact point between the two bodies of a pair, with the impulses the solver keeps for
 * it. feature identifies the clipped edges, one edge per byte, so a point can be matched
 * from step to step.
 */
final class Contact
{
	Vec2 position = new Vec2();
	Vec2 normal = new Vec2();
	Vec2 r1 = new Vec2();
	Vec2 r2 = new Vec2();
	int separation;
	int normalImpulse;
	int tangentImpulse;
	int lambdaB;
	int massNormal;
	int massTangent;
	int bias;
	int feature;

	/**
	 * Copies every field. The vectors are set in place, so this contact keeps its own Vec2
	 * objects.
	 */
	final void copyFrom(Contact c)
	{
		position.set(c.position.x, c.position.y);
		normal.set(c.normal.x, c.normal.y);
		r1.set(c.r1.x, c.r1.y);
		r2.set(c.r2.x, c.r2.y);
		separation = c.separation;
		normalImpulse = c.normalImpulse;
		tangentImpulse = c.tangentImpulse;
		lambdaB = c.lambdaB;
		massNormal = c.massNormal;
		massTangent = c.massTangent;
		bias = c.bias;
		feature = c.feature;
	}
}
