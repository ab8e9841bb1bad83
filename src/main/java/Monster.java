/*
 * Drives one battlefield unit whose behaviour depends on kind. Kinds below 6 approach the wall,
 * strike it and may shoot (act). Kinds 6 to 8 are spawned objects that travel left and act on the
 * units they touch (updateMove), and kind 9 is the launcher that fires arrows (launchProjectile,
 * checkEnd). setAction picks the kind and runs the matching set-up, update dispatches each frame,
 * and hit applies damage and death effects. Positions are FixedPointMath fixed point, timers are
 * platform milliseconds, state doubles as the sprite frame draw shows, and units share the
 * GameCanvas2 units array and game counters.
 */
import javax.microedition.lcdui.Graphics;

final class Monster
extends Entity
{
    int kind = 0;
    int hitPoints = 0;
    /**
     * Sprite frame shown by draw, 0 to 4 since the strip is split into five, and also the phase
     * that act and updateMove test; hit sets 4 on death.
     */
    private int state;
    boolean attacking;
    boolean trapped;
    /**
     * Time until which a dead unit stays visible before it becomes inactive: 1000 ms after death,
     * or 1500 for a filled trap.
     */
    private int stunUntil;
    /**
     * Zero while the unit is still walking; once it reaches the wall, the time of its next strike.
     */
    private int cooldownUntil;
    /**
     * Walking and the strike cycle wait until this time, for example after a flinch or a shot.
     */
    private int pauseUntil;
    private int limitX;
    /**
     * nextActionTime is when the next shot starts and attackTime is when the current shot is
     * released.
     */
    private int nextActionTime;
    private int attackTime;
    /**
     * Kinds 3 and 4 leave their starting phase after this time.
     */
    private int retreatTime;
    boolean hasCharged;
    boolean spawning;
    /**
     * On a trap, hitCount is the summed trap load of the units it holds and counter is how many it
     * holds. Kind 6 uses chargeStart and kind 8 uses nextEvent to time their actions.
     */
    int hitCount;
    int counter;
    int chargeStart;
    int nextEvent;
    int endTime;
    /**
     * Launcher's earliest next shot time.
     */
    int nextSpawn;

    /**
     * Each monster is bound to one game screen for its whole life; every timing value below is
     * read from that screen's platform clock in milliseconds.
     */
    Monster(GameScreen gameCanvas) {
        super(gameCanvas);
    }

    /**
     * Kind 9 goes through enter and keeps its own 2 hit points. Every other kind takes hit points
     * from the table row for the game's startMode; then kinds below 6 are placed by setup and
     * kinds 6 to 8 by startSpawn.
     */
    final void setAction(int n) {
        this.kind = n;
        if (this.kind == 9) {
            this.enter();
        } else {
            this.hitPoints = GameCanvas2.hitPointTable[this.game.startMode][n];
            this.state = 0;
            if (this.kind < 6) {
                this.setup();
            } else {
                this.startSpawn();
            }
        }
        // This count is lowered again in hit only when a unit dies without the spawning flag set,
        // so spawned objects and the launcher are never subtracted.
        this.game.unitCounts[this.kind]++;
        this.activate();
    }

    /**
     * While checkKey1 is true, update, draw, startSpawn and updateMove all return at once. Kinds
     * below 6 run act, 6 to 8 run updateMove, and 9 runs only checkEnd.
     */
    final void update() {
        if (GameCanvas2.checkKey1()) {
            return;
        }
        if (!this.active) {
            return;
        }
        if (this.kind < 6) {
            this.act();
            return;
        }
        if (this.kind != 9) {
            this.updateMove();
            return;
        }
        this.checkEnd();
    }

    /**
     * Takes the given damage. A unit whose hit points are already at or below zero ignores
     * further hits, so the score and count changes below happen once per death.
     */
    final void hit(int damage) {
        if (this.hitPoints <= 0) {
            return;
        }
        this.hitPoints -= damage;
        if (this.hitPoints > 0) {
            // A wounded kind 2 flinches: it shows frame 2 and neither walks nor strikes for 1500
            // ms.
            if (this.kind == 2) {
                this.pauseUntil = this.game.host.platform.elapsedTime + 1500;
                this.state = 2;
            }
            return;
        }
        // Death stops the unit and shows frame 4. act or updateMove deactivates it once stunUntil,
        // 1000 ms on, has passed.
        this.setRotationDegrees((short) 0, 0);
        this.state = 4;
        this.stunUntil = this.game.host.platform.elapsedTime + 1000;
        if (!this.spawning) {
            this.game.addScore(GameCanvas2.bountyTable[this.kind]);
            this.game.unitCounts[this.kind]--;
        }
        switch (this.kind) {
            case 4: {
                // A dying kind 4 also clears the artillery shot, but only while that shot is still
                // active with speed 0.
                if (!this.game.artillery.active || this.game.artillery.speed != 0) break;
                this.game.artillery.active = false;
                break;
            }
            case 5: {
                this.game.host.midlet.state.updateCooldown(70, 100, GameCanvas2.now);
                // On day 100, with defense still above zero, killing a kind 5 zeroes every active
                // unit's hit points and stops the music, which ends the day.
                if (GameCanvas2.day != 100 || GameCanvas2.defense <= 0) break;
                GameCanvas2.eventTime = GameCanvas2.now;
                GameCanvas2.shakeOffset = 16;
                for (int i = 0; i < GameCanvas2.units.length; ++i) {
                    if (!GameCanvas2.units[i].active) continue;
                    GameCanvas2.units[i].hitPoints = 0;
                }
                GameCanvas2.stopMusic();
                break;
            }
            case 7: {
                // free every unit caught in this trap
                for (int i = 1; i != 9; ++i) {
                    if (!GameCanvas2.units[i].trapped) continue;
                    GameCanvas2.units[i].release();
                }
                break;
            }
            // Frame 4 stays on the launcher until checkEnd sees elapsedTime pass endTime.
            case 9: {
                if (this.game.weaponLevel > 1) {
                    --this.game.weaponLevel;
                }
                // For the launcher, 1 hit point keeps it alive at the lowest weapon level, so
                // every hit past level 1 only costs a level.
                this.hitPoints = 1;
                this.endTime = GameCanvas2.now + 200;
                break;
            }
        }
        // A trapped unit that dies lowers the target unit's trapped count and its load by this
        // kind's trap load. When the count reaches zero, the target is started again at angle 270.
        if (!this.trapped) {
            return;
        }
        Monster trap = GameCanvas2.units[this.game.allyIndex];
        --trap.counter;
        trap.hitCount -= GameCanvas2.TRAP_LOAD_TABLE[this.kind];
        if (trap.counter == 0) {
            trap.setRotationDegrees((short) 270, GameCanvas2.speedTable[this.kind] << this.game.host.midlet.state.stage);
        }
    }

    final void trap() {
        // Zero speed holds the unit in place, and act leaves its frame unchanged while it stays
        // trapped.
        this.setRotation(0, 0);
        this.trapped = true;
    }

    /**
     * Sends the unit off again at angle 90, at its normal speed-table speed scaled by the stage
     * shift.
     */
    final void release() {
        this.setRotationDegrees((short) 90, GameCanvas2.speedTable[this.kind] << this.game.host.midlet.state.stage);
        this.trapped = false;
    }

    /**
     * The clip covers one frame of a horizontal sprite strip, limited to the play area above
     * baseY. The strip is drawn shifted left by state frame widths, so state picks the frame.
     * The strip is anchored at its bottom-left corner. Ground kinds are drawn 8 pixels higher than the
     * launcher.
     */
    final void draw(Graphics graphics) {
        if (GameCanvas2.checkKey1()) {
            return;
        }
        if (!this.active) {
            return;
        }
        if (this.kind == 9) {
            graphics.setClip(this.screenPosition.x - (GameCanvas2.spriteSizes[this.kind] >> 1), this.screenPosition.y - this.game.spriteImages[this.kind].getHeight(), GameCanvas2.spriteSizes[this.kind], this.game.spriteImages[this.kind].getHeight());
            graphics.clipRect(0, 0, this.game.host.getWidth(), this.game.host.midlet.state.baseY);
            graphics.drawImage(this.game.spriteImages[this.kind], this.screenPosition.x - (GameCanvas2.spriteSizes[this.kind] >> 1) - this.state * GameCanvas2.spriteSizes[this.kind], this.screenPosition.y, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        graphics.setClip(this.screenPosition.x - (GameCanvas2.spriteSizes[this.kind] >> 1), this.screenPosition.y - 8 - this.game.spriteImages[this.kind].getHeight(), GameCanvas2.spriteSizes[this.kind], this.game.spriteImages[this.kind].getHeight());
        graphics.clipRect(0, 0, this.game.host.getWidth(), this.game.host.midlet.state.baseY);
        // For example, with a frame width of 24, x 100 and state 2, the clip starts at 88 and the
        // strip is drawn from 40, so strip pixels 48 to 71, the third frame, fall inside the clip.
        graphics.drawImage(this.game.spriteImages[this.kind], this.screenPosition.x - (GameCanvas2.spriteSizes[this.kind] >> 1) - this.state * GameCanvas2.spriteSizes[this.kind], this.screenPosition.y - 8, Graphics.BOTTOM | Graphics.LEFT);
    }

    final void setup() {
        this.state = 0;
        this.spawning = false;
        this.cooldownUntil = 0;
        this.pauseUntil = 0;
        this.trapped = false;
        // limitX is the fixed-point x past which a walking unit stops. It is the screen width
        // reduced by this kind's stand-off percentage, for example a stand-off of 25 on a 240-wide
        // screen stops the unit at 180.
        this.limitX = FixedPointMath.toFixed(this.game.host.platform.gameSize.x * (100 - GameCanvas2.standOffTable[this.kind])) / 100;
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        // Kind 0 starts at a random x from 20 up to about half the wall's x, one sprite height
        // below the baseline, and moves at angle 0 until act sees it reach the baseline. Its speed
        // is (10 + day / 10) shifted by the stage: day 25 at stage 1 gives 24.
        switch (this.kind) {
            case 0: {
                n = 20 + this.game.host.platform.nextRandom(FixedPointMath.fromFixed(this.game.host.midlet.state.wallX / 2));
                n2 = this.game.host.midlet.state.baseY + this.game.spriteImages[this.kind].getHeight();
                n3 = 0;
                n4 = 10 + GameCanvas2.day / 10 << this.game.host.midlet.state.stage;
                this.attacking = true;
                break;
            }
            // Kind 3 falls through into kind 4 after choosing frame 4. Both start still on the
            // baseline and end their starting phase after 1000 ms, when act schedules the first
            // shot one shot delay later.
            case 3: {
                this.state = 4;
            }
            case 4: {
                n = 20 + this.game.host.platform.nextRandom(FixedPointMath.fromFixed(this.game.host.midlet.state.wallX / 2));
                n2 = this.game.host.midlet.state.baseY;
                n3 = 0;
                n4 = 0;
                this.attackTime = this.nextActionTime = this.game.host.platform.elapsedTime + 7000;
                this.retreatTime = this.game.host.platform.elapsedTime + 1000;
                this.attacking = true;
                break;
            }
            // Kind 5 sets its first shot 7000 ms away and falls through to the default, so kinds
            // 1, 2 and 5 enter at x -10 on the baseline, walking at table speed.
            case 5: {
                this.attackTime = this.nextActionTime = this.game.host.platform.elapsedTime + 7000;
            }
            default: {
                n = -10;
                n2 = this.game.host.midlet.state.baseY;
                n3 = 90;
                n4 = GameCanvas2.speedTable[this.kind] << this.game.host.midlet.state.stage;
                this.attacking = false;
            }
        }
        this.setPositionFromScreen(n, n2);
        this.setRotationDegrees((short) n3, n4);
        // The width is a fifth of the image because the strip holds five frames. A width of 30
        // gives x bounds -20 to 10, and the box reaches half the height up.
        this.setSize(this.game.spriteImages[this.kind].getWidth() / 5, this.game.spriteImages[this.kind].getHeight());
        this.setBounds(- (this.size.x * 2 / 3), this.size.x / 3, - (this.size.y * 2 / 4), 0);
        // hitCounter counts placed units of kinds below 6 and drops when act deactivates one.
        ++this.game.hitCounter;
    }

    /**
     * A living unit is in one of three phases: its starting move while attacking, walking while
     * cooldownUntil is zero, or striking the wall after that. Shooters also run the shot cycle
     * below, and a dead unit only waits for stunUntil.
     */
    final void act() {
        int n = this.game.host.platform.elapsedTime;
        if (this.hitPoints > 0) {
            if (this.attacking) {
                this.moveByVelocity();
                switch (this.kind) {
                    case 0: {
                        // Kind 0 ends its first move on reaching the baseline and then walks at
                        // angle 90.
                        if (FixedPointMath.fromFixed(this.position.y) > this.game.host.midlet.state.baseY) break;
                        this.setPositionFromScreen(FixedPointMath.fromFixed(this.position.x), this.game.host.midlet.state.baseY);
                        this.setRotationDegrees((short) 90, GameCanvas2.speedTable[this.kind] << this.game.host.midlet.state.stage);
                        this.attacking = false;
                        break;
                    }
                    case 3: 
                    case 4: {
                        if (n <= this.retreatTime) break;
                        this.attacking = false;
                        this.attackTime = this.nextActionTime = n + GameCanvas2.shotDelayTable[this.kind];
                        break;
                    }
                }
            } else if (this.cooldownUntil == 0) {
                if (this.pauseUntil < n) {
                    this.moveByVelocity();
                    if (!this.trapped) {
                        // Bit 7 of the time flips the walking frame every 128 ms: at 300 ms, 300
                        // >> 7 is 2, giving frame 0, and at 400 ms it is 3, giving frame 1.
                        this.state = n >> 7 & 1;
                    }
                    if (this.position.x > this.limitX) {
                        this.setRotationDegrees((short) 0, 0);
                        this.state = 0;
                    }
                    // Reaching the wall stops the unit and starts its attack cooldown. Reaching
                    // limitX only stops it.
                    if (this.position.x + this.halfSize.x >= this.game.host.midlet.state.wallX) {
                        this.setRotationDegrees((short) 0, 0);
                        this.cooldownUntil = n + GameCanvas2.attackDelayTable[this.kind];
                        this.state = 0;
                    }
                }
            } else if (this.pauseUntil < n) {
                // n2 counts 128 ms steps since cooldownUntil. Steps 0 and 1 show frames 2 and 3,
                // and from step 2 on the strike lands and the next one is scheduled. With
                // cooldownUntil 1000, time 1130 gives step 1 and frame 3, 1260 gives step 2 and
                // damage, and 900 gives -1, so nothing happens yet.
                int n2 = n - this.cooldownUntil >> 7;
                if (n2 >= 0) {
                    if (n2 > 1) {
                        this.cooldownUntil = n + GameCanvas2.attackDelayTable[this.kind];
                        this.game.damageDefense(GameCanvas2.damageTable[this.game.startMode][this.kind]);
                        this.state = 0;
                    } else {
                        this.state = n2 + 2;
                    }
                }
            }
            // Only kinds with a positive shotDelayTable entry fire. That entry is also the delay until
            // the next shot.
            if (GameCanvas2.shotDelayTable[this.kind] > 0) {
                // Starting a shot shows frame 2 and holds movement for 800 ms. attackTime ends up
                // 200 ms ahead, or 750 ms for kind 4, whose artillery shot is first placed with
                // speed 0.
                if (this.nextActionTime < n) {
                    Point point = new Point();
                    point.x = this.position.x + FixedPointMath.toFixed(GameCanvas2.SHOT_X_TABLE[this.kind]);
                    point.y = this.position.y + FixedPointMath.toFixed(GameCanvas2.SHOT_Y_TABLE[this.kind]);
                    this.pauseUntil = n + 800;
                    this.attackTime = n + 500;
                    this.nextActionTime = n + 1000;
                    this.state = 2;
                    this.attackTime = n + 200;
                    if (this.kind == 4) {
                        this.game.fireArtillery(point, 0, (short) 90);
                        this.attackTime = n + 750;
                        this.state = 3;
                    }
                }
                // After the release, both timers move one shot delay on, so the next shot starts
                // then.
                if (this.attackTime < this.game.host.platform.elapsedTime) {
                    Point point = new Point();
                    point.x = this.position.x + FixedPointMath.toFixed(GameCanvas2.SHOT_X_TABLE[this.kind]);
                    point.y = this.position.y + FixedPointMath.toFixed(GameCanvas2.SHOT_Y_TABLE[this.kind]);
                    this.state = 3;
                    int n3 = 0;
                    switch (this.kind) {
                        case 3: {
                            // Kind 3 aims ahead of the target unit only when resetCounter is
                            // positive and the target is more than 20000 fixed-point units ahead.
                            // Otherwise it aims 30000 past the wall.
                            n3 = this.game.resetCounter > 0 && this.position.x < this.game.units[this.game.allyIndex].position.x - 20000 ? this.game.units[this.game.allyIndex].position.x + this.game.units[this.game.allyIndex].velocity.x * 200 : this.game.host.midlet.state.wallX + 30000;
                            n3 += this.game.host.platform.nextRandom(1);
                            this.game.shootArrow(point, false, n3, 0);
                            break;
                        }
                        case 4: {
                            // Kind 4 releases by giving its waiting artillery shot speed 50,
                            // shifted by the stage, at angle 90.
                            this.game.artillery.setRotationDegrees((short) 90, 50 << this.game.host.midlet.state.stage);
                            break;
                        }
                        case 5: {
                            this.state = 3;
                            this.pauseUntil = n + 300;
                            this.game.fireArtillery(point, 80, (short) 90);
                            break;
                        }
                    }
                    this.attackTime = this.nextActionTime = n + GameCanvas2.shotDelayTable[this.kind];
                    return;
                }
            }
        } else if (this.stunUntil < n) {
            this.active = false;
            --this.game.hitCounter;
        }
    }

    /**
     * Spawned objects enter just past fixedView.x and move left at angle 270, and their single hit
     * point means any hit of 1 or more destroys them. resetCounter is raised here and lowered on
     * each path by which updateMove deactivates the object.
     */
    final void startSpawn() {
        if (GameCanvas2.checkKey1()) {
            return;
        }
        ++this.game.resetCounter;
        this.spawning = true;
        this.hitPoints = 1;
        this.hasCharged = false;
        this.hitCount = 0;
        this.counter = 0;
        this.setPosition(this.game.host.platform.fixedView.x + this.size.x, FixedPointMath.toFixed(this.game.host.midlet.state.baseY));
        this.setRotationDegrees((short) 270, GameCanvas2.speedTable[this.kind] << this.game.host.midlet.state.stage);
        this.setSize(GameCanvas2.spriteSizes[this.kind], this.game.spriteImages[this.kind].getHeight());
        if (this.kind == 7) {
            this.setBounds(- (this.halfSize.x / 2), this.halfSize.x / 2, - this.size.y, 0);
        } else {
            this.setBounds(- (this.halfSize.x / 2), this.halfSize.x / 2, - this.size.y, 0);
        }
    }

    final void updateMove() {
        if (GameCanvas2.checkKey1()) {
            return;
        }
        int n = this.game.host.platform.elapsedTime;
        if (this.hitPoints > 0) {
            // The walking frame toggles only while the object moves.
            if (!this.hasCharged) {
                this.moveByVelocity();
                if (this.speed > 0) {
                    this.state = n >> 7 & 1;
                }
                // Passing the left edge removes the object without a death frame.
                if (this.position.x + this.halfSize.x < 0) {
                    --this.game.resetCounter;
                    this.active = false;
                }
                // Kind 7 halts once it is left of two thirds of fixedView.x: with fixedView.x
                // 240000, it stops below 160000.
                if (this.kind == 7 && this.moving && this.position.x < this.game.host.platform.fixedView.x * 2 / 3) {
                    this.setRotationDegrees((short) 0, 0);
                }
                // Kind 8 moves on again once the pause after its strike has passed.
                if (this.state == 2 && this.nextEvent < n) {
                    this.setRotationDegrees((short) 270, GameCanvas2.speedTable[this.kind] << this.game.host.midlet.state.stage);
                }
                // Only active, living, non-spawned units are tested, so other spawned objects and
                // the launcher are not struck here.
                for (int i = 1; i != 10; ++i) {
                    if (GameCanvas2.units[i].active && GameCanvas2.units[i].hitPoints > 0 && !GameCanvas2.units[i].spawning && this.collidesWith(GameCanvas2.units[i])) {
                        switch (this.kind) {
                            // First contact turns kind 6 into a blast: its bounds grow to its
                            // width on each side, and the rescan, which restarts from index 0,
                            // gives every unit in reach 4 damage in this pass. Later frames only
                            // animate it: 250 ms after chargeStart the frame is 3, and at 400 ms
                            // it reaches 4 and the object is removed.
                            case 6: {
                                if (!this.hasCharged) {
                                    this.chargeStart = n;
                                    this.hasCharged = true;
                                    int n2 = this.size.x;
                                    this.setBounds(- n2, n2, - n2, 0);
                                    GameCanvas2.shakeOffset = 16;
                                    this.game.host.midlet.state.updateCooldown(30, 100, GameCanvas2.now);
                                    // rescan all units with the enlarged bounds
                                    i = -1;
                                    break;
                                }
                                GameCanvas2.units[i].hit(4);
                                break;
                            }
                            case 7: {
                                // Only moving units of kinds 0 to 2 are affected.
                                if (!GameCanvas2.units[i].moving || GameCanvas2.units[i].kind >= 3) break;
                                if (this.counter >= 0) {
                                    this.setRotationDegrees((short) 0, 0);
                                    this.state = 0;
                                }
                                // Units still in their starting move are not caught.
                                if (GameCanvas2.units[i].attacking) break;
                                // A trap holds units until the total trap load of the units it has
                                // caught reaches 3. It then releases them all and destroys itself.
                                this.hitCount += GameCanvas2.TRAP_LOAD_TABLE[GameCanvas2.units[i].kind];
                                if (this.hitCount < 3) {
                                    GameCanvas2.units[i].trap();
                                    ++this.counter;
                                    break;
                                }
                                for (int j = 1; j != 10; ++j) {
                                    if (!GameCanvas2.units[j].active || !GameCanvas2.units[j].trapped) continue;
                                    GameCanvas2.units[j].release();
                                }
                                // The trap has 1 hit point, so this kills it, and its remains stay
                                // 1500 ms instead of 1000.
                                this.hit(1);
                                this.stunUntil = n + 1500;
                                break;
                            }
                            case 8: {
                                // Indexed by the target's kind. Targets are never spawned, so only
                                // kinds 0 to 5 occur, and kind 5 takes no damage.
                                byte[] damageByKind = new byte[]{1, 1, 1, 1, 1, 0};
                                // On first contact kind 8 stops with frame 3. 100 ms later it
                                // strikes with frame 2, and 200 ms after that it moves on again.
                                if (this.state == 0) {
                                    this.setRotationDegrees((short) 0, 0);
                                    this.state = 3;
                                    this.nextEvent = n + 100;
                                    break;
                                }
                                if (this.nextEvent >= n || this.state != 3) break;
                                this.nextEvent = n + 200;
                                this.state = 2;
                                GameCanvas2.units[i].hit(damageByKind[GameCanvas2.units[i].kind]);
                            }
                        }
                    }
                }
                return;
            }
            this.state = 2 + (n - this.chargeStart) / 200;
            if (this.state < 4) return;
            --this.game.resetCounter;
            this.active = false;
        } else {
            // A destroyed object stays until stunUntil and then lowers resetCounter.
            if (this.stunUntil > n) return;
            --this.game.resetCounter;
            this.active = false;
        }
    }

    /**
     * The launcher sits at the DeviceProfile panel position with a fixed box of 5000 fixed-point
     * units on each side and 15000 up. It may fire at once because nextSpawn is the current time.
     */
    final void enter() {
        this.state = 0;
        this.setPositionFromScreen(DeviceProfile.panelX, DeviceProfile.panelY);
        this.setBounds(-5000, 5000, -15000, 0);
        this.nextSpawn = this.game.host.platform.elapsedTime;
        this.spawning = true;
        this.hitPoints = 2;
    }

    /**
     * Returns the launcher to frame 0 once endTime has passed, so a shot shows frame 1 for about
     * 300 ms.
     */
    final void checkEnd() {
        if (this.state == 0) {
            return;
        }
        if (this.endTime >= this.game.host.platform.elapsedTime) {
            return;
        }
        this.state = 0;
    }

    /**
     * The arrow type is specialType only while a special of type 3 or lower is active, else 0.
     * Arrows start offset by -8572 in x and -14560 in y from the launcher and aim at cursorX less
     * 7000.
     */
    final void launchProjectile() {
        int n = 0;
        if (this.game.specialActive && this.game.specialType <= 3) {
            n = this.game.specialType;
        }
        if (this.nextSpawn < this.game.host.platform.elapsedTime) {
            Point point = new Point();
            point.x = this.position.x - 20572 + 12000;
            point.y = this.position.y - 26560 + 12000;
            int n2 = this.game.cursorX - 7000;
            this.game.shootArrow(point, true, n2, n);
            this.state = 1;
            this.endTime = this.game.host.platform.elapsedTime + 300;
            // Fire interval is 1000 / weaponLevel ms, for example 333 ms at level 3. A weaponLevel
            // of 0 throws.
            this.nextSpawn = this.game.host.platform.elapsedTime + 1000 / this.game.weaponLevel;
        }
    }
}
