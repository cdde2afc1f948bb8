public final class Actor
{
// -------------------------------------------------------------------
// プロパティ
// -------------------------------------------------------------------
	/** 基準座標 */
	public int posX, posY2;
	/** ベロシティ */
	public int velX, velY;
	public int jumpSpeed, accel;
	public int anchorX = 0;
	/** 向きなど */
	public int flags;
	/** 状態 */
	public int state = -1;
	public int angle, angleStep, kind, attackTarget, jumpHeight = 10, alertLevel, delay;
	public int anim;
	public int eventID;
	/** 向いている方向 */
	public boolean facingLeft;
	/** 連携するアクタ */
	public Actor body;
	public int[] bounds;
	/** タイマー値 */
	public static int[] timers;
	
	public static Actor grabTarget;

// -------------------------------------------------------------------
// グローバルプロパティ
// -------------------------------------------------------------------
	public static boolean paused2;
	public static int instanceCount;

// -------------------------------------------------------------------
// グローバルプライベートプロパティ
// -------------------------------------------------------------------
	private static int rand;
	private static int distLim;

	private static boolean hitLeftWall;
	private static boolean hitRightWall;

// -------------------------------------------------------------------
// スクリプト
// -------------------------------------------------------------------
	public static int cooldown;
	public static int biteCount;
	public static boolean autoPlay;

// -------------------------------------------------------------------
// 制御
// -------------------------------------------------------------------
	/**
	 * 行動に応じて挙動を変える．
	 */
	private void updateBehavior()
	{
		// 減速するか
		boolean dcX = true, dcY = true;
		
		escapeWall();
		
		// クールダウンの減算
		if(cooldown > 0){
			--cooldown;
		}
		
		// タイマーが切れた場合
		if(timers[1] <= 0){
			setAnim(2);
		}

		// 挙動別制御
		switch(state){
		case 1:
			if(isAnimDone() && grabTarget.kind == 28 && grabTarget.state == 1){
				setAnim(14);
				break;
			}
			
			// !break
		case 5:
		case 10:
			if(!isAnimDone()) break;
			
			// 共通制御
		case 0:
		case 3:
		case 4:
		case 7:
		case 8:
			if(Game.isKeyPressed(65568)){
				if(biteCount < 0 || autoPlay){
					// 最寄りの対象の位置で向きを決める
					Actor target = findNearestTarget();
					// Sets the same animation either way; a null target or one at or right of posX
					// gives facingLeft true, anything else false.
					if(target != null && posX <= target.posX){
						setAnim(5);
						facingLeft = true;
					}
					else{
						setAnim(5);
						facingLeft = false;
					}
					if(target != null){
						System.out.println("ENEMY HORSE Rider is near by.....");
						Game.enemyNearby = true;
						Game.nearbyEnemyBounds = target.bounds;
					}
					else{
						Game.enemyNearby = false;
					}
					body.setAnim(0);
				}
				else if(biteCount >= 0 && !autoPlay){
					++biteCount;
					Game.meter = Game.meterBase - biteCount;
					if(Game.meter <= -15){
						autoPlay = true;
					}
				}
			}

			// 左移動
			else if(Game.isKeyDown(4112)){
				if(!hitLeftWall){
					// Adds 768 per frame up to a cap of -2048, so it takes three frames from rest
					// to reach full speed.
					if(velX > -2048) velX -= 768;
					if(velX < -2048) velX = -2048;
					dcX = false;
					setAnim(3);
					facingLeft = false;
					body.setAnim(2);
					body.facingLeft = false;
				}
			}

			// 右移動
			else if(Game.isKeyDown(8256)){
				if(!hitRightWall){
					if(velX < 2048) velX += 768;
					if(velX > 2048) velX = 2048;
					dcX = false;
					setAnim(3);
					facingLeft = true;
					body.setAnim(2);
					body.facingLeft = true;
				}
			}

			// 上移動
			else if(Game.isKeyDown(16388) && Game.lane > Game.laneMin){
				// The vertical limits are centred on Game.driftY, so with driftY 100 the upward
				// cap is -1948.
				if(velY > -2048 + Game.driftY) velY -= 768;
				if(velY < -2048 + Game.driftY) velY = -2048 + Game.driftY;
				dcY = false;
				facingLeft = false;
				setAnim(7);
				body.setAnim(0);
			}

			// 下移動
			else if(Game.isKeyDown(33024) && Game.lane < Game.laneMax){
				if(velY < 2048 + Game.driftY) velY += 768;
				if(velY > 2048 + Game.driftY) velY = 2048 + Game.driftY;
				dcY = false;
				facingLeft = false;
				setAnim(8);
				body.setAnim(0);
			}

			// 通常の場合
			else{
				facingLeft = false;
				setAnim(0);
				body.setAnim(0);
			}
			
			break;

		case 2:
			// 減速
			velX >>= 1;
			velY >>= 1;
			// Clears both flags so the general slowdown below does not also act on this frame.
			dcX = dcY = false;
			
			if(isAnimDone()){
				Game.changeState(12);
			}
			break;
			
		case 6:
		case 12:
			if(isAnimDone()){
				if(state == 6){
					// Only state 6 resets biteCount to -1 and clears autoPlay; state 12 restores
					// just the meter.
					biteCount = -1;
					autoPlay = false;
				}
				setAnim(0);
				body.setAnim(0);
				Game.meter = Game.meterBase;
			}
			break;
			
		case 9:
			if(Game.isKeyDown(4112)){
				this.posX--;
				body.setAnim(2);
				body.facingLeft = false;
			}
			else if(Game.isKeyDown(8256)){
				this.posX++;
				body.setAnim(2);
				body.facingLeft = true;
			}
			break;
			
		case 13:
		case 14:
			if(isAnimDone()){
				setAnim(0);
			}
			break;
			
		default:
			break;
		}

		// 減速
		if(dcX){
			// Slows by 768 per frame and snaps to zero once within ±768, so the speed never flips
			// sign.
			if(velX > 768){
				velX -= 768;
			}
			else if(velX < -768){
				velX += 768;
			}
			else{
				velX = 0;
			}
		}

		// 減速
		if(dcY){
			if(velY > 768 + Game.driftY){
				velY -= 768;
			}
			else if(velY < -768 + Game.driftY){
				velY += 768;
			}
			else{
				// Vertical speed settles at Game.driftY instead of zero, so the actor keeps
				// drifting at rest.
				velY = Game.driftY;
			}
		}

		// 連携するアクタを同期
		updateBody(true);
	}
	
	/**
	 * 胴体としてドッキングしている場合の領域同期／分離処理
	 *
	 * @param dock 同期するか，分離させるか
	 */
	public final void updateBody(boolean dock)
	{
		// With no linked actor there is nothing to sync or detach.
		if(body == null) return;
		
		// 向きの同期
		if(body.facingLeft)
			body.flags |= 1;
		else
			body.flags &= ~1;

		if(dock){
			body.posX = this.posX;
			body.posY2 = this.posY2;
			body.velX = this.velX;
			body.velY = this.velY;
			body.jumpSpeed = this.jumpSpeed;
			body.accel = this.accel;
		}
		else{
			// Once detached, the body keeps 4/5 of its fall speed per frame, loses all other
			// motion and is released after dropping 570 below cameraY.
			body.velY = body.velY * 4 / 5;
			body.jumpSpeed = body.accel = body.velX = 0;
			if(body.posY2 > Game.cameraY + 380 + 190){
				body.release();
				body = null;
			}
		}
	}

// -------------------------------------------------------------------
// 敵AI
// -------------------------------------------------------------------
	/**
	 * 条件に合う最も近いアクタを探す．
	 */
	private Actor findNearestTarget()
	{
		// Only targets with a squared distance under 200000, about 447 units, count; nothing
		// nearer returns null.
		int d2Min = 200000;
		Actor min = null;
		for(int j = 0;j < Game.actorCount;++j){
			Actor t = Game.actors[j];
			// Skips actors that already have an attack target, since attackTarget is 0 or more.
			if(t == null || t.attackTarget >= 0) continue;
			if(!(t.kind == 26 || t.kind == 30 || t.kind == 31 || (t.kind == 28 && t.state == 2) || t.kind == 34)){
				continue;
			}
			final int d2 = (t.posX - posX) * (t.posX - posX) + (t.posY2 - posY2) * (t.posY2 - posY2);
			if(d2 < d2Min){
				min = t;
				d2Min = d2;
			}
		}
		return min;
	}
}
