/*
 * Places one computer-controlled car on the road and queues its images for drawing. project()
 * first runs updateTimers(). If the car's segment is fewer than 50 segments ahead of
 * Track.playerSeg, it turns segment and lateral into world and camera coordinates and sets
 * screenX, screenY, screenScale and visible. draw() reads those values, so project() has to run
 * before draw() in each frame. draw() also counts laps, decays the stun timer, updates steering
 * and picks a spriteTable frame. It then passes the image to Renderer with a depth key built from
 * depthOffset.
 */
import javax.microedition.lcdui.Graphics;

// 对手车：投影到屏幕并加入绘制队列
public class Opponent {

    /**
     * lateral is the offset from the road centre; project applies it across the road at the
     * opponent's segment.
     */
    int segment, lateral, worldX, worldY, height, depthOffset; // 路段、横向偏移、世界坐标及绘制深度
    /**
     * screenScale uses the same perspective as Track.renderRoad,
     * 4000*viewWidth/(horizonDist+depth)/fixedOne; with viewWidth 240, depth 0 gives 187 and depth
     * 60 gives 75.
     */
    int screenX, screenY, screenScale, colorLevel = 0, frame; // 用于绘制对手车的屏幕变量
    boolean visible;                 // 如果对手车在可视范围内则为true
    int kind;        // 类型标记，为100时额外绘制车身模型
    byte type;       // 精灵表索引
    byte maxSpeed, minSpeed;
    byte spare;
    int heading;     // 转向后的朝向角
    int steerMode;   // 0：回中，1：向左，2：向右
    int steer;       // -1..1：当前转向状态
    boolean turningLeft = false; // 是否朝左绘制
    /**
     * stunTimer is halved on each draw call, and its sign chooses the mirroring of the stun frame;
     * state chooses between the normal car images and image 40.
     */
    byte stunTimer = 0, state = 0;
    // state非0时以特殊图像绘制
    byte stateTimer = 0, hitCount = 0, health = 98;
    /**
     * fuel rises by one on every fifth tick while the car steers in close-up range, and is held at
     * 98.
     */
    byte fuel = 98;
    int spawnDelay = 0, raceTime = 0, lapCount = 0;

    // 传入：起始段，横向偏移，车辆类型，种类
    public Opponent(int segment, int lateral, int type, int kind) {
        this.segment = segment;
        this.lateral = lateral;
        this.type = (byte) type;
        this.kind = kind;
    }

    int cooldown = 0;        // 计圈冷却：经过起点后一段时间内不再计圈
    int rank = 1;
    /**
     * updateTimers zeroes speed when state 1 runs out; draw only emits the steering sprite while
     * speed is positive.
     */
    byte speed;
    int timer = 0;

    /**
     * Counts stateTimer down by one per call and holds it at 0; in state 1, reaching 0 also zeroes
     * speed.
     */
    public void updateTimers() {
        switch (state) {
            case 1:
                if (stateTimer == 0) {
                    speed = 0;
                }
                break;
        }
        // The state check above runs before this decrement, so in state 1 speed is cleared on the
        // call after stateTimer first reads 0.
        if (stateTimer <= 0) {
            stateTimer = 0;
        } else {
            stateTimer--;
        }
    }

    /**
     * Both values are cast to byte, so a time above 127 wraps to a negative value, and
     * updateTimers then clamps it to 0 on its next call.
     */
    public void setState(int s, int time) {
        state = (byte) s;
        stateTimer = (byte) time;
    }

    public void project() {
        updateTimers();
        visible = false;
        // The window wraps at the track end: with 400 segments, the player at 395 and the car at
        // 10, the difference -385 plus 400 gives 15, which is inside the 50-segment window.
        if ((((segment - Track.playerSeg) >= 0 && (segment - Track.playerSeg) < 50)
                || ((segment - Track.playerSeg) < 0 && (segment - Track.playerSeg + Track.track.length) < 50))) {
            // When the car has wrapped past the start while the player is still in the last 50
            // segments, the track length is added so the depth key keeps growing with distance;
            // player 390 and car 5 on 400 segments give 405.
            depthOffset = ((segment < 50 && Track.playerSeg > Track.track.length - 50) 
                ? (segment + Track.track.length) 
                : segment);
            // Direction from this segment to the one 10 ahead, plus 90 so that lateral is applied
            // across the road.
            int road = Track.atan2Deg(Track.track[Track.wrapIndex(segment + 10)][1] - Track.track[Track.wrapIndex(segment)][1], 
                Track.track[Track.wrapIndex(segment + 10)][0] - Track.track[Track.wrapIndex(segment)][0]) + 90;
            worldX = Track.track[segment][0] + ((lateral * Track.cosDeg(road)) >> 16); // 世界坐标（在道路两侧采样）
            worldY = Track.track[segment][1] + ((lateral * Track.sinDeg(road)) >> 16);
            height = -Track.track[segment][2];
            // sideOffset, depth and relHeight are statics shared by every car, so they only hold
            // this car's values until the next project call.
            sideOffset = ((Track.camY - worldY) * Track.sinHeading + (worldX - Track.camX) * Track.cosHeading) >> 16;
            Opponent.depth = ((worldY - Track.camY) * Track.cosHeading + (worldX - Track.camX) * Track.sinHeading) >> 16;
            relHeight = height - Track.camAltitude; // 垂直差值
            // Points at or behind the near plane are skipped, which also keeps the divisions below
            // from dividing by zero.
            if (Track.horizonDist + Opponent.depth > 0) {
                // 屏幕转换
                screenScale = 4000 * Track.viewWidth / (Track.horizonDist + Opponent.depth) / Track.fixedOne;
                screenY = Opponent.depth * (Track.cameraHeight - relHeight) / (Track.horizonDist + Opponent.depth);
                screenX = sideOffset * Track.horizonDist / (Track.horizonDist + Opponent.depth);
                screenY = screenY * Track.viewWidth / Track.fixedOne;
                screenY = Track.horizonBase - screenY;
                screenX = screenX * Track.viewWidth / Track.fixedOne;
                screenX += Track.centerX;
                screenY += Track.viewHeight - Track.horizonBase;
                screenY += Track.cameraOffset;
                // visible only becomes true when the point lands below the horizon row viewHeight
                // - horizonBase, after cameraOffset has been applied.
                if (screenY > Track.viewHeight - Track.horizonBase) {
                    visible = true;
                }
            }
        }
    }

    /**
     * halfWidth and spriteHeight are shared as well, and each car's draw call overwrites them.
     */
    static int sideOffset, depth, relHeight, halfWidth, spriteHeight;
    /**
     * Each of the seven car types has nine {x, y, width, height} rectangles: frames 0 and 1 for
     * steering, 3 to 7 for smaller scales as the car gets farther away, and 8 for the stunned
     * pose.
     */
    static byte[][][] spriteTable = {
            {{0, 0, 41, 35}, {42, 0, 44, 34}, {0, 35, 58, 35}, {59, 34, 35, 29}, {68, 84, 27, 23}, {75, 64, 19, 15}, {59, 64, 13, 11}, {60, 76, 9, 7}, {0, 70, 55, 37}},
            {{0, 0, 41, 35}, {42, 0, 44, 34}, {0, 35, 58, 36}, {61, 35, 33, 29}, {65, 81, 29, 25}, {73, 64, 21, 17}, {58, 65, 15, 13}, {56, 79, 9, 7}, {0, 71, 55, 35}},
            {{0, 0, 49, 49}, {50, 0, 50, 49}, {0, 50, 57, 47}, {61, 50, 39, 39}, {69, 114, 31, 31}, {77, 90, 23, 23}, {58, 90, 19, 19}, {58, 110, 11, 11}, {0, 98, 58, 47}},
            {{0, 0, 49, 38}, {50, 0, 49, 38}, {0, 39, 52, 38}, {58, 39, 41, 32}, {66, 90, 33, 26}, {76, 71, 23, 18}, {56, 72, 19, 14}, {53, 87, 13, 10}, {0, 78, 51, 38}},
            {{0, 0, 53, 35}, {54, 0, 55, 35}, {0, 35, 62, 37}, {62, 36, 47, 31}, {72, 86, 37, 25}, {80, 67, 29, 19}, {61, 67, 19, 13}, {61, 81, 11, 7}, {0, 73, 61, 38}},
            {{0, 0, 47, 54}, {51, 0, 51, 55}, {0, 55, 60, 57}, {61, 122, 41, 48}, {73, 86, 29, 34}, {81, 55, 21, 26}, {63, 55, 17, 22}, {61, 78, 11, 14}, {0, 112, 59, 58}},
            {{0, 0, 49, 37}, {57, 0, 52, 38}, {0, 37, 70, 39}, {70, 39, 39, 29}, {76, 94, 33, 25}, {84, 69, 25, 19}, {65, 76, 19, 15}, {64, 92, 12, 9}, {0, 76, 64, 43}},
        };

    // 对手车绘制：按缩放选帧，处理转向并加入绘制队列
    public void draw(Graphics g) {
        // Integer halving takes the timer to 0 within a few calls, for example 8, 4, 2, 1, 0, and
        // keeps its sign until then.
        if (stunTimer != 0) {
            stunTimer /= 2;
        }
        // Laps are counted per draw call: once segment drops below 10, a lap is added and the next
        // 100 calls cannot add another, so a car still within the first 10 segments after that is
        // counted again.
        if (cooldown > 0) {
            cooldown--;
        } else {
            if (segment < 10) {
                lapCount++;
                cooldown = 100;
            } 
        }
        // These lines read frame before it is chosen below, so they hold the values for the
        // previous call's frame.
        halfWidth = spriteTable[type][frame][2] / 2;
        spriteHeight = spriteTable[type][frame][3];
        if (visible) {
            // 按屏幕缩放选择帧
            if (screenScale >= 100) {
                frame = 0;
            } else if (screenScale > 80) {
                frame = 3;
            } else if (screenScale > 60) {
                frame = 4;
            } else if (screenScale > 40) {
                frame = 5;
            } else if (screenScale > 20) {
                frame = 6;
            } else {
                frame = 7;
            }
            if (frame < 3) {
                // 转向
                switch (steerMode) {
                    case 0:
                        // With no input, steer moves one step toward 0 on each call.
                        if (steer != 0) {
                            steer += (steer > 0 ? -1 : 1); // 转向回中
                        }
                        break;
                    case 1: // 左边
                        if (--steer < -1) {
                            steer = -1;
                        }
                        if (GameCanvas.tick % 5 == 0) {
                            if (++fuel > 98) {
                                fuel = 98;
                            }
                        }
                        break;
                    case 2: // 右边
                        if (++steer > 1) {
                            steer = 1;
                        }
                        if (GameCanvas.tick % 5 == 0) {
                            if (++fuel > 98) {
                                fuel = 98;
                            }
                        }
                        break;
                }
                turningLeft = steer < 0;
                if ((GameCanvas.tick % 4 == 0)) {
                    if (steer > 1 || steer < -1) {
                        if (speed > 0) {
                            RaceGame.queueSprite(screenX + (turningLeft ? -50 : 0), screenY + 10, 2, turningLeft ? 1 : 0, 0, RaceGame.layerId, 4990 - segment);
                        }
                    }
                }
                // The steer value replaces the close-up frame, 0 for straight and 1 for turned,
                // while turningLeft chooses the side by mirroring.
                frame = Math.abs(steer);
            } 
            // Frame 8 is only used in close-up range, and a positive stunTimer mirrors it.
            if (frame < 3 && stunTimer != 0) {
                frame = 8;
                turningLeft = stunTimer > 0;
            }
            // spriteHeight is read again for the final frame because the image is anchored at its
            // bottom edge, screenY - spriteHeight.
            spriteHeight = spriteTable[type][frame][3];
            if (state == 0) {
                // Types 6 and up are drawn untinted; types 0 to 5 pass type*10+colorLevel as the
                // tint key.
                if (type > 5) {
                    Renderer.enqueueByteRegion(12 + type, screenX - spriteTable[type][frame][2] / 2,
                        screenY - spriteHeight, spriteTable[type][frame],
                            20, turningLeft ? (byte)1 : (byte)0, 5001 - depthOffset);
                } else {
                    Renderer.enqueueByteRegionTinted(12 + type, screenX - spriteTable[type][frame][2] / 2, 
                            screenY - spriteHeight, spriteTable[type][frame], 
                            20, turningLeft ? (byte)1 : (byte)0, type*10+colorLevel, 5001 - depthOffset);
                }
                // For kind 100, an extra model is queued with key 5002 - depthOffset, one above
                // the car. Types 1 to 4 map to model index 4*type + frame, with stun frame 8
                // counted as 3; type 2 at frame 1 gives 9.
                if (kind == 100) {
                    int spriteIndex = 0, frame2 = frame;
                    if (frame == 8) frame2 = 3;
                    switch (type) {
                        case 1:
                            spriteIndex = 4 + frame2;
                            break;
                        case 2:
                            spriteIndex = 8 + frame2;
                            break;
                        case 3:
                            spriteIndex = 12 + frame2;
                            break;
                        case 4:
                            spriteIndex = 16 + frame2;
                            break;
                    }
                    // Only types 1 to 3 whose upgrade slot 1 equals 1 get the model, and its y
                    // works out to screenY because the frame height is added back.
                    if (GameCanvas.upgradeLevels[type][1] == 1) {
                        if (type > 0 && type < 4) {

                            GameCanvas.drawCarModel(screenX - spriteTable[type][frame][2] / 2, 
                                screenY - spriteHeight + spriteTable[type][frame][3],
                                    spriteIndex, turningLeft, type*10+colorLevel, 5002 - depthOffset);
                        }
                    }
                }
            } else if (stateTimer > 0) {
                // A nonzero state shows image 40 while stateTimer runs, plus an effect sprite on
                // every third tick keyed one step above the car; once the timer ends, nothing is
                // queued for this car until state returns to 0.
                Renderer.enqueueImage(40, screenX - 20, screenY - 34, 20,
                        turningLeft ? (byte)1 : (byte)0, 5001 - depthOffset);
                if (GameCanvas.tick % 3 == 0) {
                    RaceGame.queueSprite(screenX - 20, screenY, 3, turningLeft ? 1 : 0, 0, RaceGame.layerId, 5003 - depthOffset);
                }
            }
        }
    }
}
