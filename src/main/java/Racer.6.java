final class Racer {
    boolean airborne2;
    int mode2;
    boolean active;
    int[] cachedBounds;
    int baseSpeed2;
    int[] attackTimes;
    int breakpointIndex;
    int state;
    int speed;
    int cooldown2;
    int count;
    int phase2;
    int targetSpeed;
    int attackDelay;
    int frameIndex2;
    int lateralOffset;
    int posY;
    int column;
    private boolean flagged;
    int burnLevel;
    boolean attacking;
    boolean finished;
    private Racer target = null;
    private int blockIndex = -1;
    int attackPhase;
    private int animPosition;
    int attackCount;
    boolean attacking2;
    int direction;
    static int hornTimer;
    static int trackOffset;
    static int cameraX;
    static int baseRate;
    static int boostRate;
    int bonusLaps;
    int displayHp;
    private int brakeFactor;
    private int dragDistance;
    public static int maxSpeedRef;
    private int mode = -1;

    /**
     * Per-frame update. An inactive racer returns at once and does not even step physics.
     */
    private void updateRacer(final int delta) {
        if (!this.active) {
            return;
        }
        // In catch-up every racer copies the leader's speed and skips all mode logic and the lane
        // clamp.
        if (Game.catchUp) {
            final int speed = Game.leader.speed;
            this.speed = speed;
            this.targetSpeed = speed;
            this.attackDelay = 0;
            this.stepPhysics(delta);
            return;
        }
        // While attacking, physics runs before the sideways steering.
        if (this.attacking) {
            this.stepPhysics(delta);
            final int offsetDiff = Game.leader.lateralOffset - this.lateralOffset;
            int lateralOffset = Game.leader.lateralOffset;
            if (offsetDiff >= 0) {
                // The goal is the leader's offset moved by the leader's bound for this direction,
                // toward this racer's side, so it settles beside the leader and not on top of it.
                lateralOffset -= Game.leader.cachedBounds[5 + this.direction];
            }
            else if (offsetDiff < 0) {
                lateralOffset += Game.leader.cachedBounds[5 + this.direction];
            }
            final int gap = lateralOffset - this.lateralOffset;
            // This eases toward the target by min(10, speedScale)/4096 of the gap per frame,
            // rounded to nearest. Example: scale 10 and gap 4096 give (40960 + 2048) >> 12 = 10.
            this.lateralOffset += (int)((long)Math.min(10, Game.speedScale) * gap + 2048 >> 12);
            return;
        }
        // animPosition advances only in state 3 or above and resets to 0 otherwise.
        if (this.state >= 3) {
            this.animPosition += Game.animStep;
        }
        else {
            this.animPosition = 0;
        }
        // The countdown runs only while attackPhase is positive. Reaching zero or below returns
        // the racer to state 2.
        if (this.attackPhase > 0) {
            this.attackPhase -= delta;
            if (this.attackPhase <= 0) {
                this.state = 2;
            }
        }
        // attackCount counts down only while airborne2 is set.
        if (this.airborne2 && this.attackCount > 0) {
            this.attackCount -= delta;
            if (this.attackCount <= 0) {
                this.attacking2 = false;
            }
        }
        // Two loops let one frame cross several thresholds in either direction. attackTimes must
        // be ascending. The index stays at most length - 1 going up and at least 1 going down, so
        // attackTimes[breakpointIndex - 1] stays in range.
        while (this.breakpointIndex < this.attackTimes.length - 1 && this.speed >= this.attackTimes[this.breakpointIndex]) {
            ++this.breakpointIndex;
        }
        while (this.breakpointIndex > 1 && this.speed < this.attackTimes[this.breakpointIndex - 1]) {
            --this.breakpointIndex;
        }
        final int clampedTarget = this.clampedTarget();
        // dragDistance is a percentage of the clamped target. Example: 90 and 1000 give 900. With
        // brakes enabled and brakeFactor 80, another 1000 * 20 / 100 = 200 comes off, leaving 700.
        this.targetSpeed = this.dragDistance * clampedTarget / 100;
        if (Game.brakeEnabled) {
            this.targetSpeed -= clampedTarget * (100 - this.brakeFactor) / 100;
        }
        this.chooseMove(100);
        // chooseMove can change active and attacking, so both are tested again before the follow
        // logic.
        if (this.active) {
            if (!this.attacking) {
                final Racer leader = Game.leader;
                int baseSpeed = leader.baseSpeed2;
                int speedCap = leader.cooldown2;
                int followCap = leader.count;
                int cappedSpeed = Math.min(leader.speed, speedCap);
                // maxSpeedRef is a percentage, and 100 means the leader's limits are used
                // unscaled. Each value is multiplied before dividing to keep integer precision.
                if (Racer.maxSpeedRef != 100) {
                    baseSpeed = baseSpeed * Racer.maxSpeedRef / 100;
                    speedCap = speedCap * Racer.maxSpeedRef / 100;
                    followCap = followCap * Racer.maxSpeedRef / 100;
                    cappedSpeed = cappedSpeed * Racer.maxSpeedRef / 100;
                }
                // capped again against the scaled limit
                final int recappedSpeed = Math.min(leader.speed, speedCap);
                final int distanceTo = this.distanceTo(leader);
                // Stage 3 uses its own reduced state machine with modes 1, 2 and 4.
                if (Game.stage == 3) {
                    if (this.displayHp < Game.leader.displayHp && distanceTo > 14336) {
                        Game.racers[this.displayHp].offsetFrom(Game.leader, 14);
                    }
                    if (this.attacking) {
                        Game.triggerEvent(2);
                    }
                    int slowdown = 0;
                    // Slowdown is taken in percentage points off every factor below. States 6 and
                    // 7 both give 12, and states below 3 give 0.
                    if (Game.leader.state == 3) {
                        slowdown = 3;
                    }
                    else if (Game.leader.state == 4) {
                        slowdown = 6;
                    }
                    else if (Game.leader.state == 5) {
                        slowdown = 9;
                    }
                    else if (Game.leader.state == 6) {
                        slowdown = 12;
                    }
                    else if (Game.leader.state == 7) {
                        slowdown = 12;
                    }
                    // On stage 3, mode 1 passes straight to mode 2 on the next frame.
                    switch (this.mode) {
                        case 1: {
                            this.mode = 2;
                            break;
                        }
                        case 2: {
                            if (!Game.leader.attacking) {
                                this.targetSpeed = cappedSpeed * (80 - slowdown) / 100;
                            }
                            if (this.targetSpeed < Tuning.minTargetSpeed) {
                                this.targetSpeed = Tuning.minTargetSpeed;
                            }
                            this.speed = this.targetSpeed;
                            this.state = 2;
                            if (distanceTo > 0) {
                                // The divisor is zero when speedScale is below 103, so this step
                                // needs speedScale of at least 103. Example: speedScale 4096 gives
                                // a divisor of 40.
                                final int divisor = 10 * Game.speedScale / 1024;
                                // The 12-bit fixed-point product is rounded to nearest by adding
                                // 2048 before the shift. Example: delta 1024 gives 5688 * 1024 /
                                // 4096 = 1422, and with divisor 40 the step is 35. The long cast
                                // keeps the product from overflowing int.
                                final int step = (int)((long)5688 * delta + 2048 >> 12) / divisor;
                                // The step moves toward the leader's offset and is clamped so it
                                // never overshoots.
                                if (Game.leader.lateralOffset > this.lateralOffset) {
                                    this.lateralOffset += step;
                                    if (Game.leader.lateralOffset < this.lateralOffset) {
                                        this.lateralOffset = Game.leader.lateralOffset;
                                    }
                                }
                                else if (Game.leader.lateralOffset < this.lateralOffset) {
                                    this.lateralOffset -= step;
                                    if (Game.leader.lateralOffset > this.lateralOffset) {
                                        this.lateralOffset = Game.leader.lateralOffset;
                                    }
                                }
                            }
                            // Entering the 0 to 4096 window switches to mode 4.
                            if (distanceTo >= 0 && distanceTo <= 4096) {
                                this.mode = 4;
                            }
                            break;
                        }
                        case 4: {
                            // The speed threshold is (40 << 12) * 10 / 36 = 45511 in integer math.
                            // Sideways steering happens only with burnLevel at or below zero, both
                            // racers above that speed, and distanceTo strictly between
                            // -cachedBounds[11] and 4096.
                            if (this.burnLevel <= 0 && this.speed > (40 << 12) * 10 / 36 && Game.leader.speed > (40 << 12) * 10 / 36
                                    && distanceTo > -this.cachedBounds[11] && distanceTo < 4096) {
                                final int divisor = 10 * Game.speedScale / 1024;
                                int step;
                                if (distanceTo <= 2048) {
                                    // The closer band steps more slowly. Example: delta 4096 with
                                    // divisor 40 gives 11377 / 40 = 284, against 13653 / 40 = 341
                                    // in the farther band.
                                    step = (int)((long)11377 * delta + 2048 >> 12) / divisor;
                                }
                                else {
                                    step = (int)((long)13653 * delta + 2048 >> 12) / divisor;
                                }
                                if (Game.leader.lateralOffset > this.lateralOffset) {
                                    this.lateralOffset += step;
                                    if (Game.leader.lateralOffset < this.lateralOffset) {
                                        this.lateralOffset = Game.leader.lateralOffset;
                                    }
                                }
                                else if (Game.leader.lateralOffset < this.lateralOffset) {
                                    this.lateralOffset -= step;
                                    if (Game.leader.lateralOffset > this.lateralOffset) {
                                        this.lateralOffset = Game.leader.lateralOffset;
                                    }
                                }
                            }
                            // The bands are tested in order, so if cachedBounds[11] exceeds 1024
                            // the 102% band is never reached. The reposition branch leaves
                            // targetSpeed at the value set before the switch.
                            if (distanceTo > 4096) {
                                this.targetSpeed = recappedSpeed * (75 - slowdown) / 100;
                                if (this.targetSpeed < Tuning.minTargetSpeed) {
                                    this.targetSpeed = Tuning.minTargetSpeed;
                                }
                                Game.triggerEvent(2);
                            }
                            else if (distanceTo >= 2048) {
                                this.targetSpeed = recappedSpeed * (70 - slowdown) / 100;
                                this.bonusLaps = 0;
                            }
                            else if (distanceTo >= 0) {
                                this.targetSpeed = recappedSpeed * (65 - slowdown) / 100;
                            }
                            else if (distanceTo >= -this.cachedBounds[11]) {
                                this.targetSpeed = (this.speed = recappedSpeed * (96 - slowdown) / 100);
                            }
                            else if (distanceTo >= -1024) {
                                this.targetSpeed = (this.speed = recappedSpeed * (102 - slowdown) / 100);
                            }
                            else if (distanceTo < -3072) {
                                // fallen too far behind: reposition next to the leader
                                this.moveTo(this.column, this.frameIndex2, this.posY, 0, 0);
                                this.offsetFrom(Game.leader, 15);
                                this.speed = leader.speed * (80 - slowdown) / 100;
                                this.mode = 2;
                            }
                            else {
                                this.targetSpeed = (this.speed = recappedSpeed * (120 - slowdown) / 100);
                            }
                            if (this.targetSpeed < Tuning.midSpeed) {
                                // The right shift binds looser than the addition, so both speeds
                                // become the average of the current speed and midSpeed. Example:
                                // 100 and 300 give 200.
                                this.targetSpeed = (this.speed = this.speed + Tuning.midSpeed >> 1);
                            }
                            // Only targetSpeed is capped at the leader's base speed; speed may
                            // stay above it.
                            if (this.targetSpeed > leader.baseSpeed2) {
                                this.targetSpeed = leader.baseSpeed2;
                            }
                            setPlayerRange(-1, this.targetSpeed);
                            this.state = 2;
                            // This timer grows each frame in mode 4 and is reset by the 2048 to
                            // 4096 band.
                            this.bonusLaps += delta;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (Game.stage == 0 || Game.stage == 2 || Game.stage == 8 || Game.stage == 5 || Game.stage == 6 || Game.stage == 7 || Game.stage == 9) {
                    // While a block index is set, the racer keeps its current speed.
                    if (this.blockIndex != -1) {
                        this.targetSpeed = this.speed;
                    }
                    else {
                        // The gap is used raw as an offset and times 1024 as a distance.
                        final int gapUnits = (Game.stage == 8) ? 11 : 8;
                        // Game.racers is indexed by displayHp, and leader and follower ranks are
                        // compared through the same field.
                        if (this.mode != 3 && this.displayHp > Game.leader.displayHp + 1 && distanceTo < -gapUnits) {
                            Game.racers[this.displayHp].offsetFrom(Game.racers[this.displayHp - 1], -gapUnits);
                        }
                        // Because displayHp is at least two below the leader's, displayHp + 1 is
                        // always a valid index.
                        if (this.displayHp < Game.leader.displayHp - 1 && distanceTo > 15360 && distanceTo < Game.tileWidth
                                && Game.racers[this.displayHp + 1].distanceTo(leader) > gapUnits * 1024) {
                            final Racer next = Game.racers[this.displayHp + 1];
                            if (compareProgress(next.frameIndex2, next.posY, leader.frameIndex2, leader.posY) > 0) {
                                Game.racers[this.displayHp].offsetFrom(Game.racers[this.displayHp + 1], gapUnits);
                            }
                        }
                        if (Game.leader.attacking) {
                            this.targetSpeed = this.speed;
                            // The test uses this racer's distanceTo for every i. Offsets grow with
                            // rank behind the leader. Example: the first racer behind gets -4 and
                            // the second gets -14.
                            for (int i = Game.leader.displayHp + 1; i < Game.racers.length; ++i) {
                                if (distanceTo < -1024) {
                                    Game.racers[i].offsetFrom(Game.racers[i - 1], -(2 + 5 * (i - Game.leader.displayHp - 1)) << 1);
                                }
                            }
                        }
                        int leadLimit = 0;
                        if (Game.stage == 0 || Game.stage == 6) {
                            if (Game.leader.column == 1) {
                                leadLimit = 3;
                            }
                            else if (Game.leader.column == 2) {
                                leadLimit = 1;
                            }
                        }
                        if (Game.stage == 5) {
                            if (Game.positionRank < 2) {
                                leadLimit = 0;
                            }
                            else if (Game.positionRank < 5) {
                                leadLimit = 1;
                            }
                            else {
                                leadLimit = 3;
                            }
                        }
                        // furthestRank keeps the highest leader index seen until a regroup resets
                        // it.
                        if (Game.leader.displayHp > Game.furthestRank) {
                            Game.furthestRank = Game.leader.displayHp;
                        }
                        if (this.attacking) {
                            Game.triggerEvent(2);
                        }
                        boolean nearFinish = false;
                        if (Game.stage == 5) {
                            // positionRank must be at least 1 for this index, and targetFor must
                            // not return zero. The finish counts as near when playerGap is at most
                            // 20% of the total. Example: 200 of 1000 gives 20.
                            if (Game.positionRank <= 3 && Game.racers[Game.positionRank - 1] == Game.leader) {
                                final int total = Game.targetFor(Game.totalLaps);
                                if (Game.playerGap * 100 / total <= 20) {
                                    nearFinish = true;
                                }
                            }
                        }
                        else if (Game.stage != 8 && ((this.column - 1 < 0) ? 0 : (this.column - 1)) * Game.tileWidth + this.frameIndex2 > Game.trackLength * 22 / 25) {
                            this.mode = 2;
                            nearFinish = true;
                        }
                        // Stage 2 uses the fast attack time; every other stage uses the slow one.
                        final int attackTime;
                        if (Game.stage == 2) {
                            attackTime = Tuning.fastAttack;
                        }
                        else {
                            attackTime = Tuning.slowAttack;
                        }
                        int slowdown = 0;
                        if (Game.leader.state == 3) {
                            slowdown = 3;
                        }
                        else if (Game.leader.state == 4) {
                            slowdown = 6;
                        }
                        else if (Game.leader.state == 5) {
                            slowdown = 9;
                        }
                        else if (Game.leader.state == 6) {
                            slowdown = 12;
                        }
                        else if (Game.leader.state == 7) {
                            slowdown = 12;
                        }
                        switch (this.mode) {
                            case 1: {
                                if (Game.stage == 9) {
                                    this.mode = 4;
                                    break;
                                }
                                // The rank share is speedScale scaled by how many racers are at or
                                // behind this index, clamped to 0..speedScale, and it adds up to
                                // 920 percentage points. Example: speedScale 4096, 8 racers,
                                // displayHp 2 gives 3072, and (3072 * 920 + 2048) >> 12 = 690, so
                                // the factor is 770%.
                                final int rankShare = Game.speedScale * (Game.racers.length - this.displayHp) / Game.racers.length;
                                final int clampedShare = (rankShare < 0) ? 0 : ((rankShare > Game.speedScale) ? Game.speedScale : rankShare);
                                this.targetSpeed = cappedSpeed * (80 + (int)((long)clampedShare * 920 + 2048 >> 12)) / 100;
                                // The floor is 30% of the leader's scaled baseSpeed2.
                                if (this.targetSpeed <= baseSpeed * 30 / 100) {
                                    this.targetSpeed = baseSpeed * 30 / 100;
                                }
                                this.state = 4;
                                if (Game.stage == 2) {
                                    if (distanceTo >= 10240) {
                                        this.mode = 2;
                                    }
                                    break;
                                }
                                // The bound displayHp + 1 < length - 1 keeps racers[j + 1] valid
                                // for every j the loop below visits.
                                if (this.displayHp + 1 < Game.racers.length - 1 && Game.racers[this.displayHp + 1].mode2 == 1
                                        && this.distanceTo(Game.racers[this.displayHp + 1]) >= gapUnits * 1024) {
                                    if (distanceTo > 10240) {
                                        for (int j = this.displayHp; j >= 0; --j) {
                                            final int spacing = (Game.stage == 8) ? 11 : 8;
                                            if (Game.racers[j + 1].mode2 == 1) {
                                                Game.racers[j].offsetFrom(Game.racers[j + 1], spacing);
                                            }
                                            if (Game.racers[j].mode2 == 1) {
                                                Game.racers[j].targetSpeed = (Game.racers[j].speed = Game.leader.speed * 80 / 100);
                                                if (Game.racers[j].targetSpeed < Game.racers[j].baseSpeed2 >> 3) {
                                                    Game.racers[j].targetSpeed = (Game.racers[j].speed = Game.leader.baseSpeed2 >> 3);
                                                }
                                                Game.racers[j].state = 2;
                                            }
                                        }
                                    }
                                    this.mode = 2;
                                    int first;
                                    // This finds the first racer in mode 1 among all but the last.
                                    // Only when that is the second-to-last racer is it moved to
                                    // mode 2. If none is found, first equals length - 1 and
                                    // nothing changes.
                                    for (first = 0; first < Game.racers.length - 1 && Game.racers[first].mode != 1; ++first) {}
                                    if (first == Game.racers.length - 2) {
                                        Game.racers[first].mode = 2;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                if (!Game.leader.attacking) {
                                    this.targetSpeed = cappedSpeed * (80 - slowdown) / 100;
                                }
                                if (this.targetSpeed < Tuning.minTargetSpeed) {
                                    this.targetSpeed = Tuning.minTargetSpeed;
                                }
                                this.speed = this.targetSpeed;
                                this.state = 2;
                                if (nearFinish) {
                                    this.bonusLaps = 0;
                                    break;
                                }
                                // While the leader is within leadLimit ranks and well clear, every
                                // racer's mode is reassigned. On stage 8 the leader keeps its
                                // mode; elsewhere the leader's own index is skipped. Since k
                                // exceeds the leader's index, k - 1 is never negative.
                                if (Game.leader.displayHp <= leadLimit) {
                                    if (distanceTo < -1024) {
                                        for (int k = 0; k < Game.racers.length; ++k) {
                                            if (Game.stage == 8) {
                                                if (Game.racers[k] != Game.leader) {
                                                    if (k == 1) {
                                                        Game.racers[k].mode = 3;
                                                    }
                                                    else {
                                                        Game.racers[k].mode = 2;
                                                    }
                                                }
                                            }
                                            else if (k < Game.leader.displayHp) {
                                                Game.racers[k].mode = 5;
                                            }
                                            else if (k > Game.leader.displayHp) {
                                                Game.racers[k].mode = 3;
                                                if (distanceTo < -2048) {
                                                    Game.racers[k].offsetFrom(Game.racers[k - 1], -(1 + 5 * (k - Game.leader.displayHp - 1)));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                // bonusLaps works as a timer, and reaching attackTime triggers a
                                // regroup only when the leader is also well clear.
                                if (this.bonusLaps >= attackTime) {
                                    if (distanceTo < -1024) {
                                        if (Game.leader.displayHp <= leadLimit || (Game.stage != 8 && Game.furthestRank - Game.leader.displayHp >= 2)) {
                                            for (int k = 0; k < Game.racers.length; ++k) {
                                                if (k < Game.leader.displayHp) {
                                                    if (Game.leader.displayHp > leadLimit) {
                                                        Game.racers[k].mode = 5;
                                                    }
                                                    else {
                                                        Game.racers[k].mode = 3;
                                                    }
                                                }
                                                else if (k > Game.leader.displayHp) {
                                                    Game.racers[k].mode = 3;
                                                    if (distanceTo < -2) {
                                                        Game.racers[k].offsetFrom(Game.racers[k - 1], -(2 + 5 * (k - Game.leader.displayHp - 1)));
                                                    }
                                                }
                                            }
                                            Game.furthestRank = Game.leader.displayHp;
                                        }
                                        this.bonusLaps = 0;
                                    }
                                    break;
                                }
                                if (distanceTo >= 0 && distanceTo <= 4096) {
                                    Game.triggerEvent(5);
                                    this.mode = 4;
                                }
                                break;
                            }
                            case 3: {
                                if (!Game.leader.attacking) {
                                    if (Game.leader.attackPhase > 0) {
                                        if (Game.stage != 8 && distanceTo <= 1024) {
                                            if (distanceTo < -2048) {
                                                this.targetSpeed = cappedSpeed * (125 - slowdown) / 100;
                                            }
                                            else {
                                                this.targetSpeed = cappedSpeed * (105 - slowdown) / 100;
                                            }
                                        }
                                        else {
                                            this.targetSpeed = cappedSpeed * (103 - slowdown) / 100;
                                        }
                                    }
                                    else if (Game.stage != 8 && distanceTo <= 1024) {
                                        this.targetSpeed = cappedSpeed * (130 - slowdown) / 100;
                                    }
                                    else {
                                        this.targetSpeed = cappedSpeed * (115 - slowdown) / 100;
                                    }
                                }
                                else {
                                    this.targetSpeed = baseSpeed;
                                }
                                // Racers ahead of the leader are capped at the leader's scaled
                                // count value.
                                if (this.displayHp < Game.leader.displayHp && this.targetSpeed > followCap) {
                                    this.targetSpeed = followCap;
                                }
                                if (this.targetSpeed < Tuning.crawlSpeed) {
                                    this.targetSpeed = Tuning.crawlSpeed;
                                }
                                this.speed = this.targetSpeed;
                                this.state = 4;
                                if (nearFinish) {
                                    this.speed = cappedSpeed;
                                    this.mode = 2;
                                }
                                else if (Game.leader.displayHp > leadLimit && distanceTo > 4096) {
                                    if (Game.stage != 0 && Game.stage != 8 && Game.stage != 6 && Game.stage != 5) {
                                        this.bonusLaps = 0;
                                    }
                                    this.speed = cappedSpeed;
                                    Game.triggerEvent(4);
                                }
                                // On stage 9 a racer just behind the leader has its timer reset
                                // and matches the leader's capped speed.
                                if (Game.stage == 9 && distanceTo > 0 && distanceTo < 1024) {
                                    this.bonusLaps = 0;
                                    this.speed = cappedSpeed;
                                    Game.triggerEvent(4);
                                }
                                break;
                            }
                            case 4: {
                                // Beyond the speed and distance window, only the racer found by
                                // the leader's preceding order, or by the next order, may steer.
                                if (this.burnLevel <= 0 && this.speed > (40 << 12) * 10 / 36 && Game.leader.speed > (40 << 12) * 10 / 36
                                        && distanceTo > -this.cachedBounds[11] && distanceTo < 4096
                                        && (this == findByOrder(Game.leader.precedingOrder())
                                        || this == findByOrder((Game.leader.displayHp >= Game.racers.length + 1) ? -1 : (Game.leader.displayHp + 1)))) {
                                    final int divisor = 10 * Game.speedScale / 1024;
                                    int step;
                                    if (distanceTo <= 2048) {
                                        step = (int)((long)11377 * delta + 2048 >> 12) / divisor;
                                    }
                                    else {
                                        step = (int)((long)13653 * delta + 2048 >> 12) / divisor;
                                    }
                                    final int previousOffset = this.lateralOffset;
                                    if (Game.leader.lateralOffset > this.lateralOffset) {
                                        this.lateralOffset += step;
                                        if (Game.leader.lateralOffset < this.lateralOffset) {
                                            this.lateralOffset = Game.leader.lateralOffset;
                                        }
                                    }
                                    else if (Game.leader.lateralOffset < this.lateralOffset) {
                                        this.lateralOffset -= step;
                                        if (Game.leader.lateralOffset > this.lateralOffset) {
                                            this.lateralOffset = Game.leader.lateralOffset;
                                        }
                                    }
                                    // undo the sideways move if it ran into another racer
                                    if (this.findTarget() != -1) {
                                        this.lateralOffset = previousOffset;
                                    }
                                }
                                // On stage 2 a racer 4096 or more behind the leader drops back to
                                // mode 3 and restarts its timer.
                                if (Game.stage == 2 && distanceTo <= -4096) {
                                    this.mode = 3;
                                    this.bonusLaps = 0;
                                }
                                else if (distanceTo > 4096) {
                                    this.targetSpeed = recappedSpeed * (80 - slowdown) / 100;
                                    if (this.targetSpeed < Tuning.minTargetSpeed) {
                                        this.targetSpeed = Tuning.minTargetSpeed;
                                    }
                                    if (this == findByOrder(Game.leader.precedingOrder())) {
                                        this.bonusLaps = 0;
                                        if (Game.stage != 9) {
                                            Game.triggerEvent(2);
                                        }
                                        // This break skips the midSpeed floor, the
                                        // leader.baseSpeed2 cap, setPlayerRange and the bonusLaps
                                        // increment below, so targetSpeed keeps the 80% value from
                                        // just above.
                                        break;
                                    }
                                }
                                else if (distanceTo >= 2048) {
                                    this.targetSpeed = recappedSpeed * (75 - slowdown) / 100;
                                    this.bonusLaps = 0;
                                }
                                else if (distanceTo >= 0) {
                                    this.targetSpeed = recappedSpeed * (70 - slowdown) / 100;
                                    if (Game.leader.state >= 3) {
                                        // Half of attackTime is added on each such frame, so the
                                        // timer runs out within a few frames while the leader is
                                        // in state 3 or above.
                                        this.bonusLaps += attackTime >> 1;
                                    }
                                }
                                else if (distanceTo >= -this.cachedBounds[11]) {
                                    this.speed = recappedSpeed;
                                    this.targetSpeed = recappedSpeed;
                                    if (Game.leader.state >= 3) {
                                        // Setting bonusLaps to exactly attackTime means the later
                                        // "+= delta" pushes it past attackTime, so event 2 fires
                                        // in this same frame whenever delta is positive and the
                                        // stage is not 9.
                                        this.bonusLaps = attackTime;
                                    }
                                }
                                else if (distanceTo >= -1024) {
                                    this.targetSpeed = (this.speed = recappedSpeed * (102 - slowdown) / 100);
                                    if (Game.leader.state >= 3) {
                                        this.bonusLaps = attackTime;
                                    }
                                }
                                else {
                                    this.targetSpeed = (this.speed = recappedSpeed * (120 - slowdown) / 100);
                                    if (Game.leader.state >= 3) {
                                        this.bonusLaps = attackTime;
                                    }
                                }
                                if (this.targetSpeed < Tuning.midSpeed) {
                                    this.targetSpeed = (this.speed = this.speed + Tuning.midSpeed >> 1);
                                }
                                if (this.targetSpeed > leader.baseSpeed2) {
                                    this.targetSpeed = leader.baseSpeed2;
                                }
                                setPlayerRange(-1, this.targetSpeed);
                                this.state = 2;
                                this.bonusLaps += delta;
                                if (this.bonusLaps > attackTime && Game.stage != 9) {
                                    Game.triggerEvent(2);
                                }
                                break;
                            }
                            // Mode 5 trails at 95% of the capped speed, never below crawlSpeed.
                            case 5: {
                                this.targetSpeed = cappedSpeed * (95 - slowdown) / 100;
                                this.state = 2;
                                if (this.targetSpeed < Tuning.crawlSpeed) {
                                    this.targetSpeed = Tuning.crawlSpeed;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // keep the racer inside the lanes of its current tile
        final int minOffset = -Game.laneBase + ((Game.tileFlags[this.frameIndex2] & 0x1) * Game.laneWidth + this.cachedBounds[5 + this.direction]);
        final int maxOffset = Game.laneBase - ((Game.tileFlags[this.frameIndex2] >> 1 & 0x1) * Game.laneWidth + this.cachedBounds[5 + this.direction]);
        if (this.lateralOffset < minOffset) {
            this.lateralOffset = minOffset;
        }
        if (this.lateralOffset > maxOffset) {
            this.lateralOffset = maxOffset;
        }
        // Physics runs after the clamp. The catch-up and attacking paths return earlier and skip
        // the clamp.
        this.stepPhysics(delta);
    }
}
