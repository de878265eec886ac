final class Racer {

    int rank;
    boolean paused;
    short[][] frameTable = new short[12][];
    int racerType;
    boolean active;
    int phase;
    private boolean slipping;
    int flashTimer;
    int[] cachedBounds;
    int readyAt;
    int penalty;
    int[] attackPowers;
    int speed;
    int baseSpeed;
    int maxSpeed;
    int boost;
    int targetSpeed;
    private int trackOffset;
    int distance;
    int recoverFrom;
    int lap;
    int tile;
    private int lastTile;
    int posX;
    int savedX;
    private int holdTimer;
    int posY;
    int savedY;
    int contact;
    int lane;
    int screenX;
    int screenY;
    private int baseScreenY;
    private int screenScale;
    private int scalePercent;
    private int arrived;
    int mode;
    boolean braking;
    boolean engaged;
    private boolean locked;
    int timer;
    private Racer targetRacer = null;
    int direction;
    static int frameCounter;
    private static boolean initialized;
    static SpriteSheet sprite = null;
    private int opponentIdx = -1;
    private static int[] scratch = new int[5];

    // Picks the side (0 or 1) to dodge the obstacles on the current tile, -1 if none is in the way
    private int cautiousAI()
    {
        int event = -1;
        int minLeft = cachedBounds[5 + direction];
        int minRight = cachedBounds[5 - direction];
        int leftSpace = posX - minLeft;
        int rightSpace = posX + minRight;
        int leftRoad = GameEngine.tileFlags[tile] & 1;
        int rightObst = (GameEngine.tileFlags[tile] & 0xc) >> 2;
        int rightRoad = GameEngine.tileFlags[tile] >> 1 & 1;
        int leftObst = (GameEngine.tileFlags[tile] & 0x30) >> 4;
        // leftEdge is raised by leftRoad tileHeights and lowered by rightObst half-tileHeights,
        // and rightEdge mirrors this. For example, rightObst 2 lowers leftEdge by one full
        // tileHeight.
        int leftEdge = -GameEngine.scrollX + leftRoad * GameEngine.tileHeight - ((rightObst * GameEngine.tileHeight) >> 1);
        int rightEdge = GameEngine.scrollX - rightRoad * GameEngine.tileHeight + ((leftObst * GameEngine.tileHeight) >> 1);
        if (posX < leftEdge + minLeft)
            posX = leftEdge + minLeft;
        if (posX > rightEdge - minRight)
            posX = rightEdge - minRight;
        // Scanning runs only when tile differs from lastTile. A later overlapping entry overwrites
        // the side chosen by an earlier one.
        if (lastTile != tile)
            for (int laneIndex = 0; laneIndex < GameEngine.laneCount; laneIndex++)
            {
                // The top nibble of each lane pack selects the entry kind. 3 is an obstacle box
                // indexed by the low 16 bits. 1 is a track item whose low 16 bits index 7-int
                // records in trackData. Other kinds are ignored.
                int pack = GameEngine.lanePackRange[tile * GameEngine.laneCount + laneIndex];
                if (((pack >> 28) & 0xf) != 3)
                {
                    if (((pack >> 28) & 0xf) == 1 && !GameEngine.raceOver)
                    {
                        int i = pack & 0xffff;
                        int typeId = GameEngine.trackData[GameEngine.trackIndex][GameEngine.segmentIndex][i * 7];
                        int n = GameEngine.trackData[GameEngine.trackIndex][GameEngine.segmentIndex][i * 7 + 3];
                        int offset = GameEngine.trackData[GameEngine.trackIndex][GameEngine.segmentIndex][i * 7 + 5];
                        int attr = GameEngine.trackData[GameEngine.trackIndex][GameEngine.segmentIndex][i * 7 + 6];
                        int offsetX = GameEngine.scrollX + offset;
                        if (n != lane && n != -1)
                            continue;
                        if (attr != 0)
                            continue;
                        if (typeId != 9)
                            continue;
                        // The item counts as spanning offsetX to offsetX+370. Only type 9 items
                        // with attr 0, in this lane or in all lanes (-1), are considered.
                        int dLeft = (offsetX + 370) - leftSpace;
                        int dRight = rightSpace - offsetX;
                        if (dLeft > 0 && dRight > 0)
                        {
                            // Picks 0 when dLeft exceeds dRight and 1 when it is smaller. A tie is
                            // broken by whether slipping matches the player's.
                            if (dLeft > dRight)
                                event = 0;
                            else if (dRight > dLeft)
                                event = 1;
                            else if (slipping == GameEngine.player.slipping)
                                event = 0;
                            else
                                event = 1;
                        }
                        continue;
                    }
                    continue;
                }
                // Bits 17–18 set mean the box is mirrored, so its bounds are negated and swapped.
                boolean far = (pack >> 17 & 3) != 0;
                int obsIndex = pack & 0xffff;
                if (GameEngine.obstacleBoxes[obsIndex] == null)
                    continue;
                int left;
                int right;
                if (far)
                {
                    left = -GameEngine.obstacleBoxes[obsIndex][1] - GameEngine.scrollX + leftRoad * GameEngine.tileHeight;
                    right = -GameEngine.obstacleBoxes[obsIndex][0] - GameEngine.scrollX + leftRoad * GameEngine.tileHeight;
                } else
                {
                    left = GameEngine.obstacleBoxes[obsIndex][0] + GameEngine.scrollX - leftRoad * GameEngine.tileHeight;
                    right = GameEngine.obstacleBoxes[obsIndex][1] + GameEngine.scrollX - leftRoad * GameEngine.tileHeight;
                }
                int dLeft = right - leftSpace;
                int dRight = rightSpace - left;
                if (dLeft > 0 && dRight > 0)
                {
                    if (dLeft > dRight)
                        event = 0;
                    else if (dRight > dLeft)
                        event = 1;
                    else if (slipping == GameEngine.player.slipping)
                        event = 0;
                    else
                        event = 1;
                }
            }

        return event;
    }

    private int checkOpponentApproach()
    {
        // Candidates are checked in order: the player (type 1 only, and only when the heading to
        // it is not positive), the leader (unless type 3), other racers (unless opponentIdx is 1),
        // then the trailing racer (when enabled, unless type 2). The nearest by |heading| under
        // 4096 wins, and ties keep the earlier one. When none qualify, targetRacer keeps its value
        // from an earlier call.
        int bestDist = 4096;
        int event = -1;
        if (racerType == 1 && heading(GameEngine.player) <= 0)
        {
            int e = measureDistance(GameEngine.player);
            if (e != -1)
            {
                int dist = Math.abs(heading(GameEngine.player));
                if (dist < 4096)
                {
                    event = e;
                    bestDist = dist;
                    targetRacer = GameEngine.player;
                }
            }
        }
        if (racerType != 3)
        {
            int e = measureDistance(GameEngine.leader);
            if (e != -1)
            {
                int dist = Math.abs(heading(GameEngine.leader));
                if (dist < bestDist)
                {
                    event = e;
                    bestDist = dist;
                    targetRacer = GameEngine.leader;
                }
            }
        }
        if (opponentIdx != 1)
            for (int i = 0; i < GameEngine.racers.length; i++)
                if (GameEngine.racers[i] != this && GameEngine.racers[i] != GameEngine.player)
                {
                    Racer other = GameEngine.racers[i];
                    int e = measureDistance(other);
                    if (e != -1)
                    {
                        int dist = Math.abs(heading(other));
                        if (dist < bestDist)
                        {
                            event = e;
                            bestDist = dist;
                            targetRacer = other;
                        }
                    }
                }

        if (GameEngine.trailingEnabled && racerType != 2)
        {
            Racer trailing = GameEngine.trailingRacer;
            if (trailing != null && trailing != this)
            {
                int e = measureDistance(trailing);
                if (e != -1)
                {
                    int dist = Math.abs(heading(trailing));
                    if (dist < bestDist)
                    {
                        event = e;
                        bestDist = dist;
                        targetRacer = trailing;
                    }
                }
            }
        }
        // A chosen candidate closer than 100 returns 2 regardless of side.
        if (bestDist < 100)
            return 2;
        else
            return event;
    }

    /**
     * Returns a side code when bAlign accepts the target and -1 otherwise. It is 0 when
     * target.posX is above its savedX and 1 when below. If the two are equal, the side follows
     * posX relative to the target and whether slipping matches the player's.
     */
    private int measureDistance(Racer target)
    {
        if (bAlign(target, true))
        {
            if (target.savedX < target.posX)
                return 0;
            if (target.savedX > target.posX)
                return 1;
            if (posX > target.posX)
            {
                if (slipping != GameEngine.player.slipping)
                    return 0;
                else
                    return 1;
            }
            if (slipping == GameEngine.player.slipping)
                return 0;
            else
                return 1;
        } else
        {
            return -1;
        }
    }

    static void launchAttack()
    {
        // Does nothing once the race is finished or the player is engaged, and spawns the leader
        // only while it is inactive.
        if (GameEngine.raceFinished || GameEngine.player.engaged)
        {
            return;
        }
        else
        {
            Racer leader = GameEngine.leader;
            Racer player = GameEngine.player;
            if (!leader.active)
            {
                leader.placeAt(player.lane, player.tile, player.posY, player.posX, -1500);
                leader.active = true;
                // posX is reset after placeAt, and speed is copied from the player so the leader
                // starts level in speed.
                leader.posX = 0;
                leader.speed = player.speed;
                leader.targetSpeed = player.speed;
                leader.phase = 2;
                GameEngine.processEvent(32, false, false);
            }
            return;
        }
    }

    private void updateMovement(int i)
    {
        if (!active)
            return;
        if (GameEngine.raceOver || holdTimer != 0)
        {
            // While the race is over or holdTimer is nonzero, the racer follows at 80% of the
            // player's speed; 1000 gives 800.
            speed = targetSpeed = GameEngine.player.speed * 80 / 100;
            recoverFrom = 0;
            advance(i);
            return;
        }
        if (engaged)
        {
            // stick to the player's side
            advance(i);
            // The goal is the player's posX offset by the player's cachedBounds width toward this
            // racer's side.
            int side = GameEngine.player.posX - posX;
            int goal = GameEngine.player.posX;
            if (side >= 0)
                goal -= GameEngine.player.cachedBounds[5 + direction];
            else if (side < 0)
                goal += GameEngine.player.cachedBounds[5 + direction];
            int rate = 10 > GameEngine.unitScale ? GameEngine.unitScale : 10;
            // Moves rate/4096 of the remaining distance per call, rounded. With rate 10 any
            // positive gap under 205 rounds to no movement, so posX settles near goal but not on
            // it.
            posX = posX + (int) ((long) rate * (goal - posX) + 2048 >> 12);
            return;
        }
        Racer player = GameEngine.player;
        // Lateral step per call: 11377 scaled by i in 12-bit fixed point, then divided by
        // 10*unitScale/1024. With i=4096 and unitScale=1024 that is 11377/10 = 1137. A unitScale
        // below 103 makes the divisor zero.
        int step = (int) ((long) 11377 * i + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
        int playerMax = player.maxSpeed;
        int playerX = player.posX;
        int playerSpeed = player.speed;
        boolean cautious = false;
        for (int i1 = 0; i1 < GameEngine.racers.length; i1++)
            if (GameEngine.racers[i1] != null && GameEngine.racers[i1].racerType == 1 && GameEngine.racers[i1].active && !GameEngine.racers[i1].engaged && Math.abs(GameEngine.racers[i1].heading(player)) < 1000)
            {
                cautious = true;
                break;
            }

        boolean playerEngaged = player.engaged;
        boolean playerAttacking = player.mode == 2;
        boolean playerSlow;
        if (GameEngine.cameraMode == 7)
            playerSlow = player.speed <= Limits.sideLimit;
        else
            playerSlow = player.speed <= Limits.frontLimit;
        int dx = Math.abs(posX - player.posX);
        int absGap = Math.abs(heading(player));
        if (playerEngaged)
        {
            speed = targetSpeed = player.speed;
            int goal;
            if (posX < playerX)
                goal = playerX - 300;
            else
                goal = playerX + 300;
            advance(i);
            int gap = heading(player);
            int rate = i << 1;
            if (rate < 0)
                rate = 0;
            else
            if (rate > GameEngine.unitScale)
                rate = GameEngine.unitScale;
            // Closes the along-track gap by rate/4096 per call, with rate being 2i clamped to [0,
            // unitScale]. The lateral target is 300 beside the player on this racer's current
            // side.
            setDistanceTo(player, gap + (int) ((long) rate * (0 - gap) + 2048 >> 12));
            posX = GameEngine.approach(posX, goal, Tuning.turnRate);
            return;
        }
        // Control passes to advanceRace instead of the phase logic only when all of these hold:
        // this racer is within 300 laterally (or the player is attacking), within 150 along the
        // track, the player is at or below the slow limit, and phase is not 3.
        if ((dx > 300 && !playerAttacking) || absGap > 150 || !playerSlow || phase == 3)
        {
            switch (phase)
            {
            case 1:
            {
                int goal;
                if (timer >= 0)
                {
                    timer -= i;
                    if (posX > playerX)
                        goal = playerX + 250;
                    else
                        goal = playerX - 250;
                } else
                {
                    goal = playerX;
                }
                int clamped = clampToBounds(goal);
                if (posX > clamped)
                {
                    posX -= step;
                    if (posX < clamped)
                        posX = clamped;
                } else
                if (posX < clamped)
                {
                    posX += step;
                    if (posX > clamped)
                        posX = clamped;
                }
                if (!braking)
                {
                    if (playerSpeed <= playerMax)
                    {
                        speed = playerSpeed;
                        targetSpeed = speed;
                        advance(i);
                        // Copying the player's tile, posY and trackOffset keeps this racer on the
                        // player's exact track position while their speeds match.
                        tile = player.tile;
                        posY = player.posY;
                        trackOffset = player.trackOffset;
                    } else
                    {
                        speed = playerMax;
                        targetSpeed = speed;
                        advance(i);
                    }
                } else
                {
                    timer = Limits.breakDuration;
                    advance(i);
                }
                int gap = heading(player);
                // In phase 1 this racer never stays ahead of the player; any lead is taken back.
                if (gap > 0)
                    moveBy(-gap);
                // Phase 1 continues only while no type-1 racer is near the player and this racer
                // is not behind. Otherwise it switches to chasing in phase 2.
                if (!cautious && gap >= 0)
                    break;
                phase = 2;
                return;
            }

            case 2:
            {
                int margin;
                if (!cautious && Math.abs(posX - playerX) >= 250)
                    margin = 10;
                else
                    margin = -250;
                int gap = heading(player);
                if (!braking)
                {
                    // Speed follows how far behind the player this racer is. Beyond 3000 behind it
                    // runs at the player's speed plus 11377. From 1200 to 3000 behind it runs at
                    // playerMax. From 250 to 1200 behind it runs at the player's speed plus 11377.
                    // Nearer than that it is proportional: margin 10 and gap -100 give the
                    // player's speed plus 5005, and margin -250 and gap 0 give the player's speed
                    // minus 11377.
                    if (gap < -3000)
                        speed = playerSpeed + 11377;
                    else
                    if (gap < -1200)
                        speed = playerMax;
                    else
                    if (gap < -250)
                        speed = playerSpeed + 11377;
                    else
                        speed = playerSpeed + 11377 * (margin - gap) / 250;
                    // The cap is skipped only beyond 3000 behind, so a far-back racer can exceed
                    // the player's maximum to catch up.
                    if (speed > playerMax && gap > -3000)
                        speed = playerMax;
                    targetSpeed = speed;
                }
                // The lateral target is 300 from the player toward x=0.
                int clamped = clampToBounds(playerX + (playerX < 0 ? 300 : -300));
                if (posX > clamped)
                {
                    posX -= step;
                    if (posX < clamped)
                        posX = clamped;
                } else
                if (posX < clamped)
                {
                    posX += step;
                    if (posX > clamped)
                        posX = clamped;
                }
                advance(i);
                int gapAfter = heading(player);
                if (gapAfter >= 0)
                {
                    // On reaching the player with a positive margin and at least 150 apart, it
                    // sits level and returns to phase 1 with a fresh break timer. Otherwise it is
                    // held 10 behind.
                    if (margin >= 0 && Math.abs(posX - playerX) >= 150)
                    {
                        moveBy(-gapAfter);
                        timer = Limits.breakDuration;
                        phase = 1;
                        return;
                    }
                    moveBy(-gapAfter - 10);
                    return;
                }
                break;
            }

            case 3:
                // Deceleration is a fixed 22755 per call, independent of i.
                speed -= 22755;
                if (speed < 0)
                    speed = 0;
                if (timer > 0)
                    timer -= i;
                if (timer <= 0)
                {
                    speed = 0;
                    timer = 0;
                    // Ending phase 3 switches off GameEngine.leader, not necessarily this racer.
                    GameEngine.leader.active = false;
                }
                break;

            default:
                break;
            }
            return;
        }
        GameEngine.advanceRace();
    }

    static void launchCameraRacer()
    {
        Racer helper = GameEngine.cameraRacer;
        if (!helper.active)
        {
            helper.active = true;
            helper.phase = 1;
            helper.posX = -40;
            helper.posY = -40;
            helper.savedX = helper.posX;
            helper.savedY = helper.posY;
            helper.contact = 0;
            // Starts off-screen at (-40,-40) and flies in over transitionTime. Event 30 fires only
            // if the player's tile is not occupied.
            helper.timer = Limits.transitionTime;
            helper.engaged = true;
            helper.flashTimer = 0;
            boolean occupied = GameEngine.occupied[GameEngine.player.tile];
            if (!occupied)
                GameEngine.processEvent(30, false, false);
        }
    }

    final void render()
    {
        int laneIndex = GameEngine.laneIndices[2];
        // Hidden while the slot given by laneIndices[2] is occupied. The part 2 overlay is drawn
        // only while engaged.
        if (GameEngine.occupied[laneIndex])
            return;
        if (GameEngine.screenMode != 33)
            sprite.drawAnimated(GameEngine.screenGraphics, 0, GameEngine.frameTick & 1, posX, posY, 0, 0, 0);
        else
            sprite.drawPart(GameEngine.screenGraphics, 0, posX, posY, 0, 0, 0);
        if (engaged)
            sprite.drawPart(GameEngine.screenGraphics, 2, posX, posY, 0, 0, 0);
    }

    /**
     * Phases: 0 hovers at the anchor, 1 flies from savedX/savedY to the anchor as timer runs down,
     * 2 flies out to (-40,-40) and deactivates, and 3 retreats while the tiles ahead are blocked,
     * returning to 1 when clear.
     */
    final void update(int i)
    {
        if (!active)
            return;
        if (GameEngine.raceFinished)
            return;
        if (GameEngine.raceOver)
        {
            if (phase != 2)
            {
                phase = 2;
                savedX = posX;
                savedY = posY;
                timer = Limits.transitionTime;
                arrived = 0;
            }
        } else
        if ((GameEngine.keyState & 0x800) == 0)
        {
            if (contact == 0)
                contact = 1;
        } else
        if (contact == 1)
            contact = 0;
        // Blocked if any of the 7 tiles from the player's onward, wrapping at trackLength, is
        // occupied.
        boolean blocked = false;
        for (int i1 = 0; !blocked && i1 < 7; i1++)
        {
            int ahead = (GameEngine.player.tile + i1) % GameEngine.trackLength;
            for (int i3 = 0; i3 < GameEngine.laneCount; i3++)
            {
                if (GameEngine.occupied[ahead])
                {
                    blocked = true;
                    break;
                }
            }

        }

        if (timer > 0)
        {
            timer -= i;
            // Clamping at 0 makes the interpolations below end exactly at their targets.
            if (timer < 0)
                timer = 0;
        }
        int i1 = GameEngine.laneTop[2] + (GameEngine.laneHeight[2] >> 1);
        // The anchor interpolates between the centres of lanes 2 and 3 by yScale/1024; yScale 512
        // lands midway.
        int anchorX = i1 + (((GameEngine.laneTop[3] + (GameEngine.laneHeight[3] >> 1)) - i1) * GameEngine.yScale >> 10);
        switch (phase)
        {
        case 0:
            if (blocked)
            {
                phase = 3;
                savedX = posX;
                savedY = posY;
                timer = Limits.transitionTime;
                arrived = 0;
                break;
            }
            // hover around the anchor point
            tile += i >> 2;
            tile &= ((GameEngine.angleSteps >> 1) << 4) - 1;
            posX = anchorX + (10 * ((GameEngine.sin(GameEngine.angleIndex - (tile >> 2)) * GameEngine.sin(tile >> 1) + 0x800) >> 12) + 0x800 >> 12);
            posY = 30 + (10 * GameEngine.sin(GameEngine.angleIndex - (tile >> 1)) + 0x800 >> 12);
            break;

        case 1:
            // With timer at half of transitionTime, the racer sits halfway between its saved
            // position and the anchor.
            posX = anchorX + ((savedX - anchorX) * timer) / Limits.transitionTime;
            posY = 30 + ((savedY - 30) * timer) / Limits.transitionTime;
            if (blocked)
            {
                savedX = posX;
                savedY = posY;
                phase = 3;
                timer = Limits.transitionTime;
                arrived = 0;
                break;
            }
            if (timer == 0)
            {
                tile = 0;
                arrived = 1;
                phase = 0;
            }
            break;

        case 2:
            posX = -40 + ((savedX + 40) * timer) / Limits.transitionTime;
            posY = -40 + ((savedY + 40) * timer) / Limits.transitionTime;
            if (timer <= 0)
                GameEngine.cameraRacer.active = false;
            break;

        case 3:
            posX = -40 + ((savedX + 40) * timer) / Limits.transitionTime;
            posY = -40 + ((savedY + 40) * timer) / Limits.transitionTime;
            if (!blocked)
            {
                savedX = posX;
                savedY = posY;
                timer = Limits.transitionTime;
                phase = 1;
            }
            break;

        default:
            break;
        }
        flashTimer -= i;
        // engaged is true only for the update in which flashTimer runs out, and then the timer is
        // re-rolled.
        engaged = false;
        if (flashTimer <= 0)
        {
            engaged = true;
            flashTimer = GameEngine.randomRange(Limits.randomMin, Limits.randomMax);
        }
    }

    final void clearCache()
    {
        cachedBounds = null;
    }

    final boolean projectToScreen(int lane)
    {
        // Depth is in 12-bit fixed point. Zero or negative depth is behind the camera and leaves
        // the screen fields unchanged.
        int d = (GameEngine.viewDepthStep[lane] * posY + 0x800 >> 12) + GameEngine.viewDepth[lane];
        if (d <= 0)
            return false;
        int x = (GameEngine.viewXStep[lane] * posY + 0x800 >> 12) + posX + GameEngine.viewX[lane];
        int x2 = Viewport.centerX + (x * GameEngine.focalLength) / d;
        int y2;
        // Type 0 racers are placed at ground level regardless of posY.
        if (racerType == 0)
            y2 = -GameEngine.cameraHeight - GameEngine.groundOffset;
        else
            y2 = (GameEngine.viewYStep[lane] * posY + 0x800 >> 12) + GameEngine.viewY[lane];
        int y1 = GameEngine.horizonY - (y2 * GameEngine.focalLength) / d;
        int y0;
        // A nonzero contact raises screenY by contact in world height, while baseScreenY keeps the
        // unraised point.
        if (contact == 0)
            y0 = y1;
        else
            y0 = GameEngine.horizonY - ((y2 + contact) * GameEngine.focalLength) / d;
        int sc = (GameEngine.cost << 12) / d;
        screenX = x2;
        screenY = y0;
        baseScreenY = y1;
        screenScale = sc;
        // Rounded percentage of the 12-bit scale; sc 2048 gives 50.
        scalePercent = (sc * 100 + 0x800) >> 12;
        return true;
    }

}
