/**
 * A box of the physics world. Values are 16.16 fixed point; size holds the full width and
 * height, halfWidth and halfHeight half of them. A zero invMass makes the body static.
 */
final class Body
{
	Vec2 position = new Vec2();
	Vec2 velocity = new Vec2();
	Vec2 force = new Vec2();
	Vec2 size = new Vec2();
	int halfWidth;
	int halfHeight;
	int boundsHalfWidth;
	int boundsHalfHeight;
	int angle;
	int angularVelocity;
	int torque;
	int angleIndex;
	int lastAngleIndex;
	int sin;
	int cos = 65536;
	int axisUx;
	int axisUy;
	int axisVx;
	int axisVy;
	int mass;
	int invMass;
	int inertia;
	int invInertia;
	int friction;
	int flags;
	int index;
	int id;
	boolean isMarker;
	int[] uv;
	String textureName;
	int materialIndex = -1;
	byte collisionGroup;
	int linkId;
	byte linkTag;
	byte shapeType;
	int behavior;
	int restTime;
	int impactTime;
	int contactCount;

	/**
	 * Copies everything except index, restTime, impactTime and contactCount. uv is assigned, so
	 * both bodies refer to the same array.
	 */
	final void copyFrom(Body b)
	{
		position.set(b.position.x, b.position.y);
		velocity.set(b.velocity.x, b.velocity.y);
		force.set(b.force.x, b.force.y);
		size.set(b.size.x, b.size.y);
		halfWidth = b.halfWidth;
		halfHeight = b.halfHeight;
		boundsHalfWidth = b.boundsHalfWidth;
		boundsHalfHeight = b.boundsHalfHeight;
		angle = b.angle;
		angularVelocity = b.angularVelocity;
		torque = b.torque;
		angleIndex = b.angleIndex;
		lastAngleIndex = b.lastAngleIndex;
		sin = b.sin;
		cos = b.cos;
		mass = b.mass;
		invMass = b.invMass;
		inertia = b.inertia;
		invInertia = b.invInertia;
		friction = b.friction;
		flags = b.flags;
		id = b.id;
		isMarker = b.isMarker;
		uv = b.uv;
		textureName = b.textureName;
		materialIndex = b.materialIndex;
		collisionGroup = b.collisionGroup;
		linkId = b.linkId;
		linkTag = b.linkTag;
		shapeType = b.shapeType;
		behavior = b.behavior;
	}

	/**
	 * True when every bit of f is set.
	 */
	final boolean hasFlag(int f)
	{
		// hasFlag(0) is always true.
		return (flags & f) == f;
	}

	/**
	 * Sets the size and derives mass and inertia from the density; density 0 makes the body
	 * static (zero mass, inverse mass and inverse inertia).
	 */
	final void setShape(int w, int h, int density)
	{
		size.set(w, h);
		// The halves are taken by shifting, so the lowest bit of an odd raw size is dropped.
		halfWidth = w >> 1;
		halfHeight = h >> 1;
		mass = 0;
		invMass = 0;
		inertia = 0;
		invInertia = 0;
		if (density != 0)
		{
			// Mass is density times area, with each product shifted back to 16.16. For example, w
			// = h = 2.0 (131072) and density 1.0 give area 4.0 and mass 4.0.
			mass = (int) ((long) density * ((long) w * h >> 16) >> 16);
			// 2^32 / mass is 1 / mass in 16.16. For example, mass 4.0 (262144) gives 16384, which
			// is 0.25.
			invMass = (int) (4294967296L / mass);
			// A box's inertia: mass * (w * w + h * h) / 12.
			inertia = (int) ((long) mass * (((long) w * w >> 16) + ((long) h * h >> 16)) / 12 >> 16);
			invInertia = (int) (4294967296L / inertia);
		}
	}

	/**
	 * a is in 16.16 radians.
	 */
	final void setAngle(int a)
	{
		angle = a;
		// sin and cos are stored in 16.16 and are refreshed only here. cos starts at 1.0 (65536),
		// which matches angle 0.
		sin = (int) (Math.sin(a / 65536.0) * 65536);
		cos = (int) (Math.cos(a / 65536.0) * 65536);
	}
}
