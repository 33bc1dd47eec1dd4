/*
 * Holds one sprite's position, animation and movement state, and advances it one tick at a time in
 * update. The constructors and the state setters (idle, moveTo, followPath, approach, fleeFrom)
 * only set state and a target. update then reads state and picks this tick's offset, asking the
 * GameScreen how far it may move unless noCollision is set. It then advances the animation frame
 * and finally adds the offset to posX/posY. The GameScreen is shared: update reads its actor list,
 * random source and frame sets, and calls back into it for collisions, pushes and contacts. An
 * animIndex of -1 leaves frames null, and getFrameData then yields the single frame -1.
 */
import java.util.Vector;

public class Actor {

	public int animIndex;
	public int layer;

	public int width;
	public int height;

	public int role; 		// 角色类型，-1 为未指定
	public int moveMode; 	// 寻路规则. 0 不动, 1/2 沿路径点循环, 3 来回走动, 4 范围内随机取点, 5/6 直走遇阻转向
	public int speed;
	public int hp;
	public int maxHp;
	public int lightRadius = 0;

	// 关联的角色
	public Actor carried;
	public Actor carrier;
	public Actor lastCarried;
	public Actor lastCarrier;

	public boolean noCollision;
	public boolean active = false;
	public boolean stalled = false;
	public boolean inParty = false;
	public int state = 0;			// 0 idle, 1 move to, 2 寻路移动, 3 动作移动, 4 被动移动


	public int posX;
	public int posY;
	/**
	 * Written by a nearby role 1 actor's update with that actor's offset for the tick; this class
	 * only tests it for zero before writing.
	 */
	public int pushX;
	public int pushY;
	public int direction; 		// 0 上, 1 下, 2 左, 3 右
	public int targetX;
	public int targetY;

	public int pathIndex;
	public int pose;
	public int frameSet;
	public boolean hidden;
	public int frameStep = 0;
	public int frame;
	public int priority;
	/**
	 * Read only at the end of update: a role 6 actor calls world.triggerContacts after moving when
	 * this is 0.
	 */
	public int blinkTicks;

	/**
	 * Start point of an approach move; update measures total and covered Manhattan distance from
	 * here.
	 */
	public int originX;
	public int originY;
	public int eventId;
	public int actionFrameSet = 0;
	/**
	 * Upper bound on pixels per tick for approach (state 3) and fleeFrom (state 4) moves.
	 */
	public int maxStep = 0;

	private GameScreen world;
	public Vector frames;
	/**
	 * Flat x,y pairs for moveModes 1 to 3; for moveMode 4 the first four values are read as minX,
	 * minY, maxX, maxY of the random-target box.
	 */
	public int[] pathPoints;

	public Actor(GameScreen spriteworld) {
		world = spriteworld;
	}

	/**
	 * Position arrives as a top-left corner and is stored as the centre, e.g. x 32 with width 16
	 * gives posX 40. pose picks frame set 1 for walking when the list has more than one entry,
	 * otherwise it reuses set 0.
	 */
	public Actor(GameScreen spriteworld, int layer, int width, int height, int x, int y, int animIndex) {
		int styles[] = {0, 1, 2, 3, 8, 10, 14};

		world = spriteworld;
		this.layer = layer;
		this.width = width;
		this.height = height;
		posX = x + width / 2;
		posY = y + height / 2;
		this.animIndex = animIndex;
		frames = (Vector)world.frameSets.elementAt(animIndex);

		role = -1;
		frameSet = 0;
		pose = frames.size() <= 1 ? 0 : 1;
		priority = 1;

		noCollision = false;
		// Only animIndex values of 1000 plus a listed style get noCollision; for example, 1008 does
		// and 1009 does not.
		for (int i = 0; i < styles.length; i++) {
			if (1000 + styles[i] != animIndex)
				continue;
			noCollision = true;
		}

		// The shown frame starts as the first entry of set 0 for the current direction.
		frame = getFrameData(frameSet)[0];
		idle();
	}

	/**
	 * Here x and y are taken as the centre directly, and animIndex -1 is allowed, leaving frames
	 * null.
	 */
	public Actor(GameScreen spriteworld, int animIndex, int layer, int width, int height,
				 int role, int moveMode, int speed, int hitPoints, int x, int y, int dir, int pri) {
		world = spriteworld;

		this.animIndex = animIndex;
		this.layer = layer;
		this.width = width;
		this.height = height;
		this.role = role;
		this.moveMode = moveMode;
		this.speed = speed;
		maxHp = hitPoints;
		hp = hitPoints;
		posX = x;
		posY = y;
		direction = dir;
		priority = pri;
		if(animIndex==-1){
			frames = null;
		}else
			frames = (Vector)world.frameSets.elementAt(animIndex);
		frameSet = 0;
		pose = frames == null || frames.size() <= 1 ? 0 : 1;
		// These roles get noCollision: they move their full step without asking the world for free
		// distance.
		noCollision = role == 0 || role == 1 || role == 3 || role == 5 || role == 6;
		eventId = -1;
		frame = getFrameData(frameSet)[0];
		// Actors with moveMode 0 start idle; every other mode starts in state 2 with the target on
		// the current position, so the first update chooses a target.
		if (moveMode == 0) {
			this.idle();
					return;
		}
		followPath();
	}
	
	/**
	 * Swaps the frame list and resets to set 0 with the same pose rule as the constructors;
	 * frameStep is kept, and the idle and walking branches of update wrap it if it runs past the
	 * new list.
	 */
	public void setFrameSet(int idx) {
		this.animIndex = idx;
		if(idx==-1){
			frames = null;
		}else
			frames = (Vector)world.frameSets.elementAt(idx);
			
		frameSet = 0;
		pose = frames == null || frames.size() <= 1 ? 0 : 1;
	}

//	【行为】原地停下
//设置 状态=发呆状态0。将目标点，设置为自己当前位置。
	public void idle() {
		state = 0;
		targetX = posX;
		targetY = posY;
	}

//	@移动到 (x, y)
//设置 动作状态=移动状态1，目标位置 = (x,y)
//更新朝向 @根据ΔX，ΔY确定朝向
	public void moveTo(int x, int y) {
		state = 1;// move to.
		targetX = x;
		targetY = y;
		updateDirection();
	}

//	寻路移动
//设置 动作目标位置=自己当前位置,动作状态 = 寻路状态2,路径点编号 = 0
	public void followPath() {
		targetX = posX;
		targetY = posY;
		state = 2;// free move;
		pathIndex = 0;
	}
	/**
	 * 动作移动到目标位置
	 * @param actionFrameSet  动作帧组序号
	 * @param dx  	delta x
	 * @param dy	delta y
	 * @param stepLimit    每步最大移动距离
	 */
	public void approach(int actionFrameSet, int dx, int dy, int stepLimit) {
		// Action move: update spreads the distance over the frames of actionFrameSet so the last
		// frame shows on arrival, then switches to followPath.
		state = 3;
		frameStep = 0;
		this.actionFrameSet = actionFrameSet;
		originX = posX;
		originY = posY;
		targetX = posX + dx;
		targetY = posY + dy;
		maxStep = stepLimit;
		updateDirection();
	}

	/**
	 * Passive move toward (x, y) at up to step pixels per tick; direction is left unchanged, and
	 * update returns to idle once the point is reached.
	 */
	public void fleeFrom(int x, int y, int step) {
		state = 4;
		maxStep = step;
		targetX = x;
		targetY = y;
	}
	//@更新朝向，就是根据deltaX，deltaY的值来确定朝向
	public void updateDirection() {
		// Ties go to the vertical axis, so dx 3 and dy -3 give direction 0. When the target equals
		// the position, direction keeps its old value.
		if (Math.abs(targetY - posY) >= Math.abs(targetX - posX)) {
			if (targetY < posY)
				direction = 0;
			else if (targetY > posY)
				direction = 1;
		} else if (targetX < posX)
			direction = 2;
		else if (targetX > posX)
			direction = 3;
	}

	/**
	 * A frame set entry is either one int array used for every facing, or four arrays indexed by
	 * direction.
	 */
	private int[] getFrameData(int index) {
		/*
		  面向方向
		  0  u
	  2       3
		  1   d
		  1- 上下左右
		 */
		int[] result = null;
		
		if(frames==null)
			return new int[]{-1};
			
		Object frameData = frames.elementAt(index);
		if (frameData instanceof int[])
			result = (int[]) frameData;
		else
			result = ((int[][]) frameData)[direction];
		return result;
	}

	/**
	 * The order is fixed: state transitions first, then the current state picks xoff/yoff and the
	 * frame, then role 1 hands its offset to nearby actors, and only then is the offset applied.
	 */
	public void update() {
		int[] pushableStyles = {5, 30, 44, 45};
		//动作移动播放到最后一帧并到达目标点后，转入寻路移动
		if (state == 3 && getFrameData(actionFrameSet).length - 1 == frameStep) {
			if (posX == targetX && posY == targetY) {
				followPath();
			}
		}
		//回到默认状态 原地停下
		// 如果移动到的位置就是当前位置
		if (state == 1 && posX == targetX && posY == targetY) {
			idle();
		}
		//回到默认状态 处于被动移动
		if (state == 4 && posX == targetX && posY == targetY) {
			idle();
		}
		//寻路状态但寻路规则为不动时，原地停下
		if (state == 2 && moveMode == 0) {
			idle();
		}

		// Offsets for this tick; they stay 0 in states that set none, such as idle.
		int xoff = 0;
		int yoff = 0;
		//发呆状态：位置不变，循环播放当前帧组
		if (state == 0) {
			int idleFrames[] = getFrameData(frameSet);
			if (frameStep >= idleFrames.length)
				frameStep = 0;
			frame = idleFrames[frameStep];
			frameStep = (frameStep + 1) % idleFrames.length;
		} else if (state == 1) {// move to.
			int step = 0;

			// 向上走
			if (posY > targetY) {
				direction = 0;
				step = Math.min(speed, posY - targetY);
				// freeDistance returns how far the actor may go, up to step, in that direction;
				// less than step means it is blocked part way.
				yoff = -(noCollision ? step : world.freeDistance(this, direction, step));
			} else if (posY < targetY) {
				// 向下走
				direction = 1;
				step = Math.min(speed, targetY - posY);
				yoff = noCollision ? step : world.freeDistance(this, direction, step);
			}

			// 向左走
			else if (posX > targetX) {
				direction = 2;
				step = Math.min(speed, posX - targetX);
				xoff = -(noCollision ? step : world.freeDistance(this, direction, step));
			}

			// 向右走
			else if (posX < targetX) {
				direction = 3;
				step = Math.min(speed, targetX - posX);
				xoff = (noCollision ? step : world.freeDistance(this, direction, step));
			} // 立正站好
			else {
				step = 0;
			}

			// A move shorter than speed cuts the target to the spot reached, so the next update's
			// check ends state 1 there. With speed 4 and 1 pixel free, the target becomes posX+1
			// and the actor idles next tick.
			if (Math.abs(xoff) + Math.abs(yoff) < speed) {
				targetX = posX + xoff;
				targetY = posY + yoff;
			}
			int walkFrames[] = getFrameData(pose);
			// 被挡住时，尝试推动前方可推动的物体
			if (animIndex == 1 && !noCollision && xoff == 0 && yoff == 0) {
				Actor actor = world.findBlockingSprite(this, direction, step);
				int pushable = 0;
				if (actor != null) {
					for (int n = 0; n < pushableStyles.length; n++) {
						if (actor.animIndex == 1000 + pushableStyles[n])
							pushable = 1;
					}
					if (pushable != 0) {
						int pushed = world.freeDistance(actor, direction, step);
						// Cells are 16 pixels; world.invoke with 19 and then 18 runs only when the
						// pushed actor enters another cell, passing the new cell coordinates.
						int oldCellX = actor.posX / 16;
						int oldCellY = actor.posY / 16;
						if (direction == 0) {
							actor.posY -= pushed;
						} else if (direction == 1) {
							actor.posY += pushed;
						} else if (direction == 2) {
							actor.posX -= pushed;
						} else {
							actor.posX += pushed;
						}
						int newCellX = actor.posX / 16;
						int newCellY = actor.posY / 16;
						if (oldCellX != newCellX || oldCellY != newCellY) {
							world.invoke(19, new Object[]{actor, new Integer(newCellX), new Integer(newCellY)});
							world.invoke(18, new Object[]{actor, new Integer(newCellX), new Integer(newCellY)});
						}
						// The pusher asks again after the push, so it follows into the space just
						// freed.
						int free = world.freeDistance(this, direction, step);

						if (direction == 0) {
							yoff = -free;
						} else if (direction == 1) {
							yoff = free;
						} else if (direction == 2) {
							xoff = -free;
						} else {
							xoff = free;
						}
						// The target clamped above moves along, so the pusher stops where it ends.
						targetX = posX + xoff;
						targetY = posY + yoff;
						// Frame set 2 is shown while pushing instead of the walking pose.
						walkFrames = getFrameData(2);
					}
				}
			}
			if (frameStep >= walkFrames.length)
				frameStep = 0;
			frame = walkFrames[frameStep];
			frameStep = (frameStep + 1) % walkFrames.length;
			// update sets stalled only in this state.
			stalled = xoff == 0 && yoff == 0;

			//寻路移动
		} else if (state == 2) {// free move;
			// Picks targets until one differs from the current position.
			while (posX == targetX && posY == targetY) {
				//沿路径点循环移动
				if (moveMode == 1 || moveMode == 2) {
					// Modes 1 and 2 jump back to the first point after the last one and continue
					// with index 1. With 3 points, targets go p0, p1, p2, then a jump to p0 and on
					// to p1.
					if (pathIndex >= pathPoints.length / 2) {
						posX = pathPoints[0];
						posY = pathPoints[1];
						pathIndex = 1;
					}
					targetX = pathPoints[Math.abs(pathIndex) * 2];
					targetY = pathPoints[Math.abs(pathIndex) * 2 + 1];
					pathIndex++;
					continue;
				}
				//来回走动
				if (moveMode == 3) {
					// Negative indices walk back down the list: with 4 points, targets go p0, p1,
					// p2, p3, p2, p1, p0, p1, so an end point is not repeated.
					if (pathIndex < 0) {
						targetX = pathPoints[-pathIndex * 2];
						targetY = pathPoints[-pathIndex * 2 + 1];
					} else {
						targetX = pathPoints[pathIndex * 2];
						targetY = pathPoints[pathIndex * 2 + 1];
					}
					pathIndex++;
					if (pathIndex >= pathPoints.length / 2)
						pathIndex = -(pathPoints.length / 2 - 2);
					continue;
				}

				//在矩形范围内随机取点
				if (moveMode == 4) {
					// An empty range keeps the edge value and skips the modulo; otherwise minX 10
					// and maxX 20 give x from 10 to 19.
					if (pathPoints[2] == pathPoints[0])
						targetX = pathPoints[0];
					else
						targetX = Math.abs(world.random.nextInt()) % (pathPoints[2] - pathPoints[0]) + pathPoints[0];
					if (pathPoints[3] == pathPoints[1])
						targetY = pathPoints[1];
					else
						targetY = Math.abs(world.random.nextInt()) % (pathPoints[3] - pathPoints[1]) + pathPoints[1];
					continue;
				}
				// Modes 5 and 6 aim one speed-length ahead in the current direction; turning
				// happens further down when that step is blocked.
				if (moveMode == 5 || moveMode == 6) {
					if (direction == 0) {
						targetX = posX;
						targetY = posY - speed;
					} else if (direction == 1) {
						targetX = posX;
						targetY = posY + speed;
					} else if (direction == 2) {
						targetX = posX - speed;
						targetY = posY;
					} else if (direction == 3) {
						targetX = posX + speed;
						targetY = posY;
					}
				}
			}

			//寻路移动（直线斜向移动）
			int step = 0;
			// Mode 2 moves diagonally without asking freeDistance, scaling the offset to at most
			// speed: speed 4 with a target 6 right and 2 down gives step 8, xoff 3 and yoff 1.
			if (moveMode == 2) {
				step = Math.abs(targetX - posX) + Math.abs(targetY - posY);

				//水平方向为主
				if (Math.abs(targetX - posX) > Math.abs(targetY - posY)) {
					direction = targetX < posX ? 2 : 3;
				}

				//垂直方向
				else if (targetY != posY) {
					direction = targetY < posY ? 0 : 1;
				}
				if (step < speed) {
					xoff = targetX - posX;
					yoff = targetY - posY;
				} else {
					xoff = (speed * (targetX - posX)) / step;
					yoff = (speed * (targetY - posY)) / step;
				}
			} else if (posY > targetY) { // 自由移动 行走（不带转向）
				direction = 0;

				step = Math.min(speed, posY - targetY);
				yoff = -(noCollision ? step : world.freeDistance(this, direction, step));
			} else if (posY < targetY) {
				direction = 1;
				step = Math.min(speed, targetY - posY);
				yoff = noCollision ? step : world.freeDistance(this, direction, step);
			} else if (posX > targetX) {
				direction = 2;
				step = Math.min(speed, posX - targetX);
				xoff = -(noCollision ? step : world.freeDistance(this, direction, step));
			} else if (posX < targetX) {
				direction = 3;
				step = Math.min(speed, targetX - posX);
				xoff = noCollision ? step : world.freeDistance(this, direction, step);
			}
			// When blocked, mode 4 drops its target so a new random point is chosen next tick;
			// mode 5 turns up, left, down, right and mode 6 turns up, right, down, left, then both
			// retarget.
			if (xoff == 0 && yoff == 0) {
				if (moveMode == 4) {
					targetX = posX;
					targetY = posY;
				} else if (moveMode == 5) {
					targetX = posX;
					targetY = posY;
					if (direction == 0)
						direction = 2;
					else if (direction == 1)
						direction = 3;
					else if (direction == 2)
						direction = 1;
					else if (direction == 3)
						direction = 0;
				} else if (moveMode == 6) {
					targetX = posX;
					targetY = posY;
					if (direction == 0)
						direction = 3;
					else if (direction == 1)
						direction = 2;
					else if (direction == 2)
						direction = 0;
					else if (direction == 3)
						direction = 1;
				}
			}
			int walkFrames[] = getFrameData(pose);
			// Wraps by modulo, keeping the place in the cycle when the list got shorter.
			if (frameStep >= walkFrames.length)
				frameStep %= walkFrames.length;
			frame = walkFrames[frameStep];
			frameStep = (frameStep + 1) % walkFrames.length;
		} else if (state == 3) { //动作移动
			int animFrames[] = getFrameData(actionFrameSet);
			// The frame advances once the share of distance covered passes the share of frames
			// shown; a zero-length action just steps through its frames in place.
			int moveNeed = Math.abs(targetX - originX) + Math.abs(targetY - originY);
			int moved = Math.abs(posX - originX) + Math.abs(posY - originY);
			if (moved * animFrames.length / (moveNeed + 1) > frameStep || moveNeed == 0) {
				if (frameStep < animFrames.length - 1) {
					frameStep++;
				}
			}
			// dt is the distance still needed to reach the point belonging to the next frame,
			// rounded up, then clamped to 0, to what is left and to maxStep. With 3 frames,
			// moveNeed 8, moved 0 and frameStep 0: (1*9+2)/3 - 0 = 3.
			int dt = ((frameStep + 1) * (moveNeed + 1) + animFrames.length - 1) / animFrames.length - moved;
			if (dt < 0) {
				dt = 0;
			}
			if (dt >= moveNeed - moved) {
				dt = moveNeed - moved;
			}
			if (dt > maxStep) {
				dt = maxStep;
			}
			int off = dt + moved;
			// The axis with less travel gets its proportional share t of the covered distance and
			// the other axis gets the rest, keeping the path near a straight line with integer
			// rounding.
			if (Math.abs(targetX - originX) < Math.abs(targetY - originY)) {
				int t;
				if (moveNeed == 0) {
					t = 0;
				} else {
					t = off * (targetX - originX) / moveNeed;
				}
				xoff = (originX + t) - posX;
				yoff = (originY + (off - Math.abs(t))
						* (targetY > posY ? 1 : -1)) - posY;
			} else {
				int t;
				if (moveNeed == 0) {
					t = 0;
				} else {
					t = off * (targetY - originY) / moveNeed;
				}
				xoff = (originX + (off - Math.abs(t))
						* (targetX > posX ? 1 : -1)) - posX;
				yoff = (originY + t) - posY;
			}
			frame = animFrames[frameStep];
		} else if (state == 4) { // 被动移动
			// Splits up to maxStep pixels between the axes in proportion to the remaining
			// distance, as in the action move.
			int i = Math.abs(targetX - posX) + Math.abs(targetY - posY);
			int walkMax = i < maxStep ? i : maxStep;
			if (Math.abs(targetX - posX) < Math.abs(targetY - posY)) {
				int k = walkMax * (targetX - posX) / i;
				xoff = k;
				yoff = (walkMax - Math.abs(k))
						* (targetY > posY ? 1 : -1);
			} else {
				int k = walkMax * (targetY - posY) / i;
				xoff = (walkMax - Math.abs(k))
						* (targetX > posX ? 1 : -1);
				yoff = k;
			}
		}
		// 角色类型为 1 时
		if (role == 1) {
			// 把本次位移传给附近的角色
			for (int i3 = 0; i3 < world.actors.size(); i3++) {
				Actor actor1 = (Actor) world.actors.elementAt(i3);

				//不作用于自己，只作用于角色类型 7、2、4 且没有 carrier 的角色
				if (actor1 != this && (actor1.role == 7 || actor1.role == 2 || actor1.role == 4) && actor1.carrier == null) {
					// 当前位置挨的很近
					if (Math.abs(posX - actor1.posX) * 2 <= width && Math.abs(posY - actor1.posY) * 2 <= height && actor1.pushX == 0 && actor1.pushY == 0) {
						// 对作用力归零状态的新物体给予作用力
						actor1.pushX = xoff;
						actor1.pushY = yoff;
					} else if (Math.abs(posX - actor1.targetX) * 2 <= width && Math.abs(posY - actor1.targetY) * 2 <= height) {
						// 目标位置挨的很近
						actor1.pushX = xoff;
						actor1.pushY = yoff;
					}
				}
			}
		}
		posX += xoff;
		posY += yoff;
		// A carried actor moves by the same offset.
		if (carried != null) {
			carried.posX += xoff;
			carried.posY += yoff;
		}
		// A role 6 actor with blinkTicks 0 is handed to world.triggerContacts after every move.
		if (role == 6 && blinkTicks == 0)
			world.triggerContacts(this);
	}

}
