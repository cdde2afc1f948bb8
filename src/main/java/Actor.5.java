import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int fineX;
	public int fineY;
	public int flags;
	public int prevState = -1;
	public int state = -1;
	public int frame;
	public int tick;
	public int variant;
	public int[] bounds;
	public int[] hitBox;
	public int[] attackBox;
	public Animation animation;
	public Actor target;
	public Actor target2;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int posX;
	public int posY;
	public boolean alerted2 = false;
	public int jumpHeight = 10;
	public boolean facingLeft;
	public int energy;
	public int kind;
	public int health;
	public int power;
	public int mode;
	public int speed;
	public int weight;
	public int timer;
	public int comboStep;
	public int phase;

	public static boolean paused;
	public static Actor holder;
	public static Actor current;
	private static int tileAbove;
	private static int tileFront;
	private static int tileCenter;
	private static int groundTile;
	private static int lastGroundTile;
	private static int leftGroundTile;
	private static int rightGroundTile;
	private static int leftWallTile;
	private static int rightWallTile;
	public static boolean onGround;
	private static boolean leftLedge;
	private static boolean rightLedge;
	private static int fallStartY;
	private static int runTime;
	private static boolean allowTurn;
	private static boolean allowJump;
	private static boolean allowAttack;
	private static boolean allowCrouch;
	public static int ropeState;
	public static int ropeX;
	public static int ropeY;
	public static int aimX;
	public static int aimY;
	public static int traceX;
	public static int traceY;
	public static Actor active = null;
	static Actor[] pool = new Actor[32];
	public static int aimAngle = 90;
	public static int ropeCharges;

	private Actor linked = null;
	private int ropeLength = 1;
	private int swingSpeed = 0;
	private int swingAngle = 0;

	public static int weapon;
	public static int ammo;
	public static boolean debugMode = false;
	public static int abilities;

	private void startSlide() {
		facingLeft = groundTile == 26 || groundTile == 27 || groundTile == 13
				|| groundTile == 16 || groundTile == 17;
		setAnim(33);
		target = null;
		velX = facingLeft ? -3072 : 3072;
		if (groundTile <= 13) {
			velY = 1536;
		} else {
			velY = 768;
		}
		accelY = 0;
	}

	private void followTarget() {
		// Bounds hold pixel coordinates; "(a + b) << 7" is the midpoint shifted into the 8-bit
		// fixed point of fineX, because + binds tighter than <<. For example, 10 and 30 give 20 <<
		// 8 = 5120.
		int centerX = hitBox[0] + hitBox[2] << 7;
		int centerY = hitBox[1] + hitBox[3] << 7;
		// A rope tip at exactly (0, 0) means no rope is out. The tip starts at the hand and
		// switches to the outward phase.
		if (ropeX == 0 && ropeY == 0) {
			ropeState = 0;
			ropeX = centerX;
			ropeY = centerY;
		}
		int goalX = 0, goalY = 0;
		if (active == null) {
			// With nothing selected, the rope flies 140 px (35840 >> 8) ahead in the facing
			// direction.
			goalX = facingLeft ? centerX - 35840 : centerX + 35840;
			goalY = centerY;
		} else {
			goalX = active.bounds[0] + active.bounds[2] << 7;
			goalY = active.bounds[1] + active.bounds[3] << 7;
		}
		if (ropeState == 0) {
			// rope tip travels towards the goal
			int dist;
			// The tip moves a fixed 70 px per tick (17920 >> 8) along the unit direction. The
			// zero-distance branch keeps the division from running with a zero divisor.
			if ((dist = Game.distance(goalX - ropeX, goalY - ropeY)) == 0) {
				ropeX = goalX;
				ropeY = goalY;
			} else {
				ropeX += 17920 * (goalX - ropeX) / dist;
				ropeY += 17920 * (goalY - ropeY) / dist;
			}
			// Once the tip is within one step of the goal, it counts as arrived. An empty shot
			// turns round (ropeState 1); a hit resolves by target kind.
			if (dist < 17920) {
				if (active == null) {
					ropeState = 1;
				} else if (active.kind == 3 && active.state == 8) {
					setAnim(118);
					ropeX = goalX;
					ropeY = goalY;
					if (active.target != null) {
						active.releaseChild();
					}
					active = null;
					// This starts a swing from the side the player faces. ropeLength is in 10 px
					// units (2560 >> 8), plus 4.
					swingAngle = facingLeft ? 3840 : -3840;
					swingSpeed = -swingAngle / 5;
					ropeLength = Game.distance(goalX - centerX, goalY - centerY) / 2560 + 4;
				} else if (active.kind == 22
						&& (target2 == null || target2.state != 7)) {
					// A held or accumulated fire input, or state 116, attaches the player
					// directly. Otherwise a rope charge pulls the target in, and with no charge
					// left the grab fails and the rope is dropped.
					if (accumulateSightAlert(0x00010020) || state == 116) {
						setAnim(155);
						active.setAnim(7);
						setAttached(active);
						active.target = null;
						active = null;
						target = null;
						ropeY = ropeX = 0;
					} else if (ropeCharges > 0) {
						setAnim(152);
						active.setAnim(6);
						setAttached(active);
						placeAt(8, posX + 0x0028, bounds[1]);
					} else {
						setAnim(153);
						active.setAnim(5);
						target = null;
						active = null;
						ropeY = ropeX = 0;
					}
				} else if (active.kind == 11) {
					if (accumulateSightAlert(0x00010020) || state == 116) {
						if (Game.hasEventFlag(16)) {
							startLock(4);
							Game.clearEventFlag(16);
						}
						setAnim(122);
						active.setAnim(26);
						setAttached(active);
						active = null;
						ropeY = ropeX = 0;
					} else if (ropeCharges > 0) {
						setAnim(152);
						active.setAnim(29);
						setAttached(active);
						placeAt(8, posX, bounds[1] - 0x0028);
					} else {
						setAnim(153);
						active.setAnim(2);
						target = null;
						active = null;
						ropeY = ropeX = 0;
					}
				}
			}
		} else {
			// rope tip is pulled back
			int dist;
			// While retracting, the tip moves back 70 px per tick. Within one step it is cleared
			// to (0, 0) and normal ground input resumes.
			if ((dist = Game.distance(ropeX - centerX, ropeY - centerY)) == 0) {
				ropeX = centerX;
				ropeY = centerY;
			} else {
				ropeX -= 17920 * (ropeX - centerX) / dist;
				ropeY -= 17920 * (ropeY - centerY) / dist;
			}
			if (dist < 17920) {
				ropeX = 0;
				ropeY = 0;
				active = null;
				handleJumpInput();
			}
		}
	}

	private void updateMovement() {
		if (swingSpeed != 0 || swingAngle != 0) {
			// This is a simple pendulum: speed is reduced by the sine of the angle, and the angle
			// is advanced by speed. ropeState is reused here as the side of the swing (+1 or -1),
			// so a sign change marks a pass through the bottom.
			swingAngle += swingSpeed << 1;
			swingSpeed -= Game.sin(swingAngle >> 8) << 1;
			int j = ropeState;
			ropeState = swingAngle > 0 ? 1 : -1;

			// damp the swing each time it passes the lowest point
			if (j != ropeState)
				swingSpeed -= swingSpeed >> 3;
			(Game.player).facingLeft = swingSpeed < 0;
		}

		if (Game.isKeyTapped(4112)) {
			facingLeft = true;
		} else if (Game.isKeyTapped(8256)) {
			facingLeft = false;
		} else {
			if (Game.isKeyHeld(2)) {
				facingLeft = true;
				setAnim(51);
				velX = facingLeft ? -2560 : 0x0A00;
				velY = -2560;
				ropeX = 0;
				ropeY = 0;
				active = null;
				return;
			} else if (Game.isKeyHeld(8)) {
				facingLeft = false;
				setAnim(51);
				velX = facingLeft ? -2560 : 0x0A00;
				velY = -2560;
				ropeX = 0;
				ropeY = 0;
				active = null;
				return;
			}
			if (Game.isKeyHeld(8256)) {
				// A push is only added while the swing is on the matching side and already moving
				// that way. A push from rest jumps to the minimum angle of 1280.
				if (swingAngle <= 0 && swingSpeed >= 0) {
					if (swingAngle > 0 || swingAngle <= -1280)
						swingAngle += 512;
					else
						swingAngle = -1280;
					swingSpeed += (20480 + swingAngle) / 80;
				}
				setAnim(118);
			} else if (Game.isKeyHeld(4112)) {
				if (swingAngle >= 0 && swingSpeed <= 0) {
					if (swingAngle < 0 || swingAngle >= 1280)
						swingAngle -= 512;
					else
						swingAngle = 1280;
					swingSpeed -= (20480 - swingAngle) / 80;
				}
				setAnim(118);
			} else if (Game.isKeyHeld(16388)) {
				if (ropeLength > 8)
					ropeLength--;
			} else if (Game.isKeyHeld(33024)) {
				if (ropeLength < 12)
					ropeLength++;
			} else if (state != 117 && (isAnimDone() || frame == 0)) {
				setAnim(117);
			}
		}
		// Input may set the length anywhere from 4 to 16. Outside 8..12 the length then eases back
		// by one unit per tick.
		if (ropeLength > 16)
			ropeLength = 16;
		if (ropeLength < 4)
			ropeLength = 4;

		if (ropeLength > 12)
			ropeLength--;
		if (ropeLength < 8)
			ropeLength++;

		Actor actor = Game.player;

		// For example, ropeLength 10 gives a radius of 25600 (100 px). The player always hangs
		// below the tip because of the abs on the cosine term.
		int j = ropeLength * 2560;
		int i1 = swingAngle >> 8;
		int k = (j * Game.sin(i1)) >> 8;
		int l = (j * Game.cos(i1)) >> 8;

		actor.fineX = ropeX + k;
		actor.fineY = ropeY + Math.abs(l);
		actor.posX = actor.fineX >> 8;
		actor.posY = actor.fineY >> 8;
		actor.accelY = 0;
		actor.accelX = 0;
		actor.velY = 0;
		actor.velX = 0;

		// The angle is capped at ±15360 (60 in the units Game.sin takes after >> 8), and reaching
		// the cap stops the swing.
		if (swingAngle < -15360) {
			swingAngle = -15360;
			swingSpeed = 0;
		}
		if (swingAngle > 15360) {
			swingAngle = 15360;
			swingSpeed = 0;
		}
		// The "& ~0x7f" test is zero only for values 0..127. Small negative values therefore do
		// not snap to rest here.
		if ((swingAngle & ~0x7f) == 0
				&& (swingSpeed & ~0x7f) == 0) {
			swingSpeed = 0;
			swingAngle = 0;
		}
	}

	private void draw(Graphics g) {
		int i1 = 0 + (fineX >> 8) - Game.cameraX;
		int j1 = 0 + (fineY >> 8) - Game.cameraY;

		// The angle maps to a frame offset of (angle + 25600) / 5120. The range -15360..15360
		// gives 2..8, and hanging straight down gives 5.
		int angle, frame = (((angle = swingAngle * (facingLeft ? -1 : 1))
				+ 23040 + 0x0A00) / 0x1400);

		animation.draw(g, frame + 412, i1, j1, flags, 0, 0);
	}

    private void selectTarget(int x, int y) {
		// The pool is filled with candidates and read up to its first null. It is reset here
		// because traceRoute shares it.
		for (int j1 = 0; j1 < 32; j1++)
			pool[j1] = null;

		int k = 0;
        for (int kk = 0; kk < Game.actorCount; kk++) {
            Actor actor;
            if ((actor = Game.actors[kk]) != null
					&& ((actor.kind == 3
							&& actor.state == 8 && Game.distance(actor.posX
							- (Game.player).posX, actor.posY
							- (Game.player).posY) < 280
							|| actor.kind == 22 && (actor.state == 5 || actor.state == 6)) && ((Game.player).mode <= 2)
							&& ((Game.player).isFacingTarget(actor)) && posY > actor.posY
							|| actor.kind == 11 && (actor.state == 3 || actor.state == 2) 
							&& Math.abs(actor.posY - (Game.player).posY) / 24 < 2
							&& Game.distance(actor.posX - (Game.player).posX,
									actor.posY - (Game.player).posY) < 280
									&& actor.phase == 2) && ((Game.player).isFacingTarget(actor))
									&& ((Game.player).mode <= 2))
				pool[k++] = actor;

        }

        // The starting best distance is the length of a 240 × 380 px span, so anything on screen
        // can win.
        int best = Game.distance(61440, 97280);

		for (int l1 = 0; l1 < 32 && pool[l1] != null; l1++) {
			pool[l1].computeBounds();
			int dist;
			// A non-kind-3 candidate replaces a kind-3 selection regardless of distance. A kind-3
			// candidate never replaces a non-kind-3 selection.
			if (((dist = Game.distance(
					(pool[l1].bounds[0] + pool[l1].bounds[2] << 7) - x,
					(pool[l1].bounds[1] + pool[l1].bounds[3] << 7) - y)) < best
					|| pool[l1].kind != 3 && active != null && active.kind == 3)
					&& (pool[l1].kind != 3 || active == null || active.kind == 3)) {
				best = dist;
				active = pool[l1];
				current = active;
			}
		}

		// A kind-22 target stays selected only while the player is in a ground state.
		if (active != null && active.kind == 22
				&& !isGroundState((Game.player).state)) {
			active = null;
			current = null;
		}
	}

    private void traceRoute(int x, int y) {
	int tx, ty, k = 0;

        for (int j = 0; j < 32; j++) {
            pool[j] = null;
        }

        for (int j = 0; j < Game.actorCount; j++) {
            Actor actor;
            if ((actor = Game.actors[j]) != null
                    && (Game.player).mode <= 2
                    && ((weapon == 1 && (actor.kind == 11
                    || actor.kind == 7 || actor.kind == 33
                    || actor.kind == 32 || actor.kind == 17
                    || (actor.kind == 4 && actor.state == 23) || (actor.kind == 4 && actor.state == 72)
                    || (actor.kind == 4 && actor.state == 73) || (actor.kind == 4 && actor.state == 87)
                    || (actor.kind == 12 && actor.state == 4) || (actor.kind == 19 && actor.state == 2) || (actor.kind == 3 && actor.state == 18)
                    || (actor.kind == 3 && actor.state == 33) || (actor.kind == 3 && actor.state == 30))) || (weapon == 8 && actor.kind == 3 && actor.state == 8))
                    && actor.isNearPlayer()) {
                pool[k++] = actor;
            }

        }

        aimX = x;
        aimY = y;
        traceX = aimX;
        traceY = aimY;

        // The aim line advances two units of cos/sin of the angle per step. 90 points straight
        // ahead, and the horizontal part is mirrored when the player faces left.
        int stepX = 2 * Game.cos(90 - aimAngle)
                * (facingLeft ? -1 : 1);
        int stepY = -2 * Game.sin(90 - aimAngle);

	int lastTileX = (aimX >> 8) / 24;
	int lastTileY = (aimY >> 8) / 24;
        // walk along the aiming line until it leaves the screen, hits a wall or hits a target
        for (; ; traceX += stepX, traceY += stepY) {
            tx = (traceX >> 8) / 24;
            ty = (traceY >> 8) / 24;

            // Leaving the view sideways or vertically ends the trace with no target. The view is
            // 240 × 380 px from the camera.
            if (traceX < Game.cameraX << 8
                    || traceX > Game.cameraX + 240 << 8) {
                return;
            }
            if (traceY < Game.cameraY << 8
                    || traceY > Game.cameraY + 380 << 8) {
                break;
            }

            // A tile id of 12 or more stops the line. Each tile is tested only once: at the start
            // point and then on entering a new tile.
            if (aimX == traceX && aimY == traceY) {
                if (Game.tileAt(tx, ty) >= 12) {
                    return;
                }
            } else if (lastTileX != tx || lastTileY != ty) {
                if (Game.tileAt(tx, ty) >= 12) {
                    return;
                }
                lastTileX = tx;
                lastTileY = ty;
            }
            for (int l2 = 0; l2 < 32 && pool[l2] != null; l2++) {
                Actor actor1;
                (actor1 = pool[l2]).computeBounds();
				// The first candidate whose bounds contain the current point is selected and ends
				// the trace.
				if (pointInBox(traceX >> 8, traceY >> 8, actor1.bounds)) {
					current = actor1;
					active = actor1;
					return;
				}
			}
		}
	}

    private void handleAiming() {
        // This maps aimAngle 30..150 to frames 0..6. For example, 90 gives (90 - 20) / 20 = 3.
        frame = (aimAngle - 30 + 10) / 20;

        // Aiming runs only while the projectile is idle (bit 0x80 set), and for weapon 1 only
        // while ammo remains.
        if ((Game.projectile.flags & 0x80) != 0 && (weapon != 1 || ammo > 0)) {
            if (state == 49 || state == 46 || state == 45) {
                aimAngle = 90;
            } else {
                if (Game.isKeyHeld(16388)) {
                    aimAngle -= 5;
                } else if (Game.isKeyHeld(33024)) {
                    aimAngle += 5;
                }

				if (facingLeft) {
					if (Game.isKeyHeld(128)) {
						aimAngle = 130;
					} else if (Game.isKeyHeld(2)) {
						aimAngle = 50;
					}

				} else {

					if (Game.isKeyHeld(512)) {
						aimAngle = 130;
					} else if (Game.isKeyHeld(8)) {
						aimAngle = 50;
					}

				}

                if (aimAngle > 150) aimAngle = 150;
                if (aimAngle < 30) aimAngle = 30;
            }

            if (active != null && active.target != null
					&& active.target.kind == 16) {
				active.releaseChild();
			}

			active = null;

			traceRoute(hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7);

			// Releasing fire launches the projectile from the aim start point and clears its idle
			// bit. If weapon 1 has just run out of ammo, the weapon is reset to 0.
			if (Game.isKeyReleased(0x00010020)) {
				accelY = accelX = velY = velX = 0;

				setAnim(state != 49 && state != 46 && state != 45 ? 109 : 50);

				Game.projectile.facingLeft = facingLeft;
				Game.projectile.fineX = aimX;
				Game.projectile.fineY = aimY;
				Game.projectile.posX = aimX >> 8;
				Game.projectile.posY = aimY >> 8;
				Game.projectile.flags &= ~0x80;
				Game.projectile.frame = (aimAngle - 30 + 10) / 20;
				current = null;

				if (weapon == 1) {
					Game.projectile.setAnim(1);
					ammo--;
				} else if (weapon == 8) {
					Game.projectile.setAnim(7);
				}

				if (weapon != 1 || ammo > 0) {
					if (state == 108)
						frame = (aimAngle - 30 + 10) / 20 * 2;
					return;
				}

                selectWeapon(0);

				if (state != 49 && state != 50) {
					handleJumpInput();
				} else
					setAnim(46);
			}
		}
	}

	private void startLanding(boolean p) {
		// The feet snap to the last pixel row above the tile boundary. For example, bounds[3] 50
		// gives 51 / 24 × 24 − 1 = 47. A landing that crosses a tile edge moves down one row.
		this.posY = (bounds[3] + 1) / 24 * 24;
		this.posY--;
		if (p) {
			if (groundTile != 3 && lastGroundTile == 3) {
				this.posY += 24;
			}
		} else if (groundTile < 12 && lastGroundTile >= 12) {
			this.posY += 24;
		}

        velY = 1;
        boolean flag = false;
        if (p) {
            accelY = accelX = velY = velX = 0;
            timer = 18;
            setAnim(148);
        } else if (state == 18 || prevState == 18) {
            setAnim(38);
            velX = 0;
        } else {
            // A fall of 6 rows (144 px) or more uses the heavy landing. A fall of 8 rows (192 px)
            // or more also raises event 21 unless paused.
            if ((this.posY - fallStartY) / 24 >= 6) {
                setAnim(38);
                velX = 0;
            } else {
                setAnim(7);
                velX = 0;
            }
            flag = true;
        }
		if (state != 18 && prevState != 18) {
			if (!p && flag) {
				if ((this.posY - fallStartY) / 24 >= 8) {
					if (!paused)
						onEvent(21, 0, 0, this);
				}
			}
		}
	}

	private void updateRiding() {
        if (target2.state == 2) {
            if (facingLeft && Game.isKeyHeld(8)) {
                setAttached(null);
                facingLeft = false;
                setAnim(25);
            } else if (!facingLeft && Game.isKeyHeld(2)) {
                setAttached(null);
                facingLeft = true;
                setAnim(25);
            }
        }

		if (target2 != null) {
			accelY = 0;
			velY = 0;
			velX = 0;

			// The platform slopes up to the right when its bounds midpoint lies right of its posX.
			// The start and end points are chosen along that direction.
			boolean rising = (target2.bounds[0] + target2.bounds[2] >> 1) > target2.posX;
			int startX, endX, topY, bottomY;
			if (target2.bounds[0] == target2.bounds[2]) {
				startX = endX = target2.bounds[0];
			} else {
				if (rising) {
					startX = target2.bounds[0];
					endX = target2.bounds[2];
				} else {
					startX = target2.bounds[2];
					endX = target2.bounds[0];
				}
			}
			topY = target2.bounds[1];
			bottomY = target2.bounds[3];
			facingLeft = !rising;

			posX += velX >> 8;

			boolean atEnd = false;
			if (target2.state != 3 && target2.state != 21
					&& (target2.state != 2 || target2.variant != 1)) {
				if (rising) {
					if (posX >= endX) {
						atEnd = true;
						posX = endX;
					} else if (posX < startX) {
						startFall(0);
						setAttached(null);
						return;
					}
				} else if (posX <= endX) {
					atEnd = true;
					posX = endX;
				} else if (posX > startX) {
					startFall(0);
					setAttached(null);
					return;
				}
			} else {
				velX = 0;
				posX = endX;
				atEnd = true;
			}

			if (state == 94 || state == 95 || state == 92) {
				if (!atEnd) {
					velX = facingLeft ? -1024 : 1024;
					setAnim(94);
				} else {
					velX = 0;
					if (target2.state == 3) {
						setAnim(92);
					} else if (target2.state == 2) {
                        setAnim(95);
                    }
                }
            }

            // follow the slope of the platform
            if (target2.state != 3 && target2.state != 21
                    && (target2.state != 2 || target2.variant != 1)) {
                // Height is interpolated linearly along the slope. For example, topY 0, bottomY
                // 48, a width of 96 and 48 px travelled give posY 24.
                posY = bottomY
                        - (((bottomY - topY) * (rising ? posX - startX : startX - posX) << 8)
                                / (rising ? endX - startX : startX - endX) >> 8);
            } else {
                posY = topY;
            }

            if (state == 92 && target2.state == 3) {
                if (target2.frame > 4 && target2.frame < 6) {
                    if (target == null) {
                        spawnEffect(14, 13, facingLeft ? 9 : 10, 302);
                    }
                    target.posY = bounds[1] - 20;
                    target.posX = posX + (facingLeft ? 40 : -40);

                    target.facingLeft = false;
                    target.flags &= ~0x80;

                    // Each facing has its own key mask for dismounting with the spawned effect.
                    if (facingLeft ? Game.isKeyHeld(24652)
							: Game.isKeyHeld(20502)) {
						if (target != null) {
							releaseChild();
						}

						setAnim(93);
						target2.flags |= 0x40;
						return;
					}
				} else if (target != null) {
					target.flags |= 0x80;
					return;
				}
			} else {
				if (atEnd && state != 35 && state != 92 && Game.isKeyHeld(65568)) {
					setAnim(35);
					return;
				}
				if (state == 35 && isAnimDone()) {
					setAnim(92);
					target2.setAnim(3);
				}
			}
		}
	}

	private boolean handleJumpInput() {
        linked = null;
        comboStep = 0;
        allowTurn = true;
        allowJump = true;
        allowCrouch = true;

        if (state == 89) {
            if (Game.isKeyHeld(4112)) {
                if (facingLeft) {
                    setAnim(Game.keyHoldTime < 4 && !Game.isKeyTapped(4112)
                    		? 40 : 38);
                    velX = isPushingEdge()
                            ? 0 : Game.keyHoldTime < 4
                                    ? -1280 : -4608;
                } else {
                    facingLeft = true;
                }
            } else if (Game.isKeyHeld(8256)) {
                if (!facingLeft) {
                    setAnim(Game.keyHoldTime < 4 && !Game.isKeyTapped(8256)
                    		? 40 : 38);
                    velX = isPushingEdge()
                            ? 0 : Game.keyHoldTime < 4
                                    ? 1280 : 4608;
                } else {
                    facingLeft = false;
                }
            }

            if (!Game.isKeyHeld(16388)) {
                if (!onGround && holder == null) {
                    return false;
                }
                return true;
            }
        }

        if ((mode & 8) == 0 && (abilities & 1) != 0) {
            // A double tap in the facing direction dashes, when ability bit 1 is set and mode bit
            // 8 is clear. Tiles 18..23 under the next step cut the speed to 512.
            if (facingLeft ? Game.isKeyHeld(4112)
                    && Game.isKeyTapped(4112) : Game.isKeyHeld(8256)
                            && Game.isKeyTapped(8256)) {
                setAnim(15);

                if (facingLeft) {
				    velX = leftGroundTile >= 18 && leftGroundTile <= 23
						? -512 : -3328;
                } else {
				    velX = rightGroundTile >= 18 && rightGroundTile <= 23
						? 512 : 3328;
                }

                return true;
            }
        }

		if (Game.isKeyHeld(4112)) {
			if (facingLeft) {
				return handleLaunchInput();
            }
            if (mode == 0) {
                setAnim(12);
                velX = -4096;
                velX = isPushingEdge() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (Game.isKeyHeld(8256)) {
            if (!facingLeft) {
				return handleLaunchInput();
            }
            if (mode == 0) {
                setAnim(12);
                velX = 4096;
                velX = isPushingEdge() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if ((state == 14 && runTime >= 8) || state == 13) {
            if (state != 13 || !isAnimDone()) {
                setAnim(13);
                velX = 0;
                return true;
            }
        }

		return handleGroundInput();
	}

    private boolean handleGroundInput() {
        velX = 0;
        velY = 0;

        // Without ground or a holder, the actor falls, and jumping and crouching stay blocked for
        // this tick.
        if (!onGround && holder == null) {
            startFall(0);
            allowJump = false;
            allowCrouch = false;
            return false;
        }

        if (state == 89) {
			if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12
					&& Game.isKeyHeld(16388)) {
				setAnim(90);
				Game.startClimb();
			}
		} else if (state == 3 && Game.isKeyHeld(49412)) {
			setAnim(8);
			allowJump = false;
		} else if (state != 3 && Game.isKeyHeld(33024)) {
			if (Game.dropCarried()) {
				target = null;
			}

			setAnim(88);
		} else if (Game.isKeyHeld(16388) && tileCenter == 7) {
			applyAlignment(0x0035, 0x0028);
			velX = velY = 0;
		} else if (Game.alarmLevel > 0) {
			setAnim(3);
		} else if (Game.frameCounter % 100 == 0) {
			setAnim(1);
		} else if (state != 1 || isAnimDone()) {
			if ((mode & 8) != 0) {
				setAnim(142);
			} else {
				setAnim(state == 91 ? 89 : 0);
			}
		}

		if (state == 3)
			allowJump = false;

		return true;
	}

    private boolean handleLaunchInput() {
        if (Game.dropCarried())
            target = null;

        velY = 0;

        if (!onGround && holder == null) {
            allowJump = false;
            allowCrouch = false;
            return false;
        }

        if ((mode & 8) != 0) {
            setAnim(141);
            velX = facingLeft ? -1280 : 1280;
        } else if (groundTile > 18 && (facingLeft && leftWallTile < 12
				&& !leftLedge
                || !facingLeft && rightWallTile < 12
                        && !rightLedge)) {
            setAnim(31);
            velX = facingLeft ? -1280 : 1280;
        } else {
            if (state != 14) {
                runTime = 0;
            }

            setAnim(14);

            if (facingLeft) {
                velX = leftGroundTile >= 18 && leftGroundTile <= 23
                        ? -512 : -2560;

            } else {
                velX = rightGroundTile >= 18 && rightGroundTile <= 23
                        ? 512 : 2560;

            }
        }

        // vertical speed on slopes
        if (groundTile == 14 || groundTile == 15) {
            velY = velX >> 1;

        } else if (groundTile == 17 || groundTile == 16) {
            velY = -velX >> 1;
        }

        if (velY < 0) {
            velY = 0;
        }

        return true;
    }
}
