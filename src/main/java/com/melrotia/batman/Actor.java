/*
 * Simulates every actor of a tile-based side-view level: the player, enemies, doors and thrown
 * projectiles. Each frame, update runs the player through move, event merging, the large animation
 * chooser nextPlayerAnim and the leave and enter hooks, whose queued tile shifts applySnap applies
 * last. Each in-range enemy and door then runs move, a per-type sensor pass and a table-driven
 * state machine decoded from transitions, stateInfo and typeInfo, and projectiles fly last. Nearly
 * all state is static and shared: the tile grid with two collision bits per tile, the global alert
 * level and noise flag, ammunition and lives, and scratch fields such as targetRow, targetColumn
 * and snapFlags that one call fills and a later call reads. init must run before update, once
 * boxOffsets and boxSizes hold arrays, and actors signal each other through raiseEvent, which
 * keeps only the highest pending event code.
 */
package com.melrotia.batman;

import com.melrotia.batman.model.CompositeItem;
import com.melrotia.batman.model.Sized;
import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class Actor implements Stateful, CompositeItem, Lifecycle, Controllable, Sized, Renderable {
    /**
     * Shared generator for patience rolls and hit shake; init creates it, so nothing that draws
     * from it may run before init.
     */
    private static Random random;
    /**
     * Successor table for player animations, indexed by animation code minus 84; -1 means no
     * automatic successor, otherwise handlePlayerEvents reports event 2 once the animation has run
     * its length and nextPlayerAnim switches to the listed code.
     */
    public static short[] playerNextAnim;
    /**
     * Packed enemy state machine read by findTransition: bit 31 flips between consecutive state
     * groups, bits 23-30 of a group's first entry give its entry count, bits 16-22 hold the
     * trigger event in ascending order, and the low 16 bits hold next state, mode and action.
     */
    public static int[] transitions;
    /**
     * Per-state data at the type's base plus the state: the low 16 bits give the animation
     * entered, bits 16-23 the table wait in ticks; a nonzero wait also enables the countdown in
     * sensors 2 and 21.
     */
    public static int[] stateInfo;
    /**
     * Per actor type: bits 0-11 are the start index in transitions, bits 12-21 the base into
     * sensorMasks, bits 22-31 the base into stateInfo.
     */
    public static int[] typeInfo;
    /**
     * Bitmask per type and state telling which sensors run; each state owns stride bytes, so
     * sensor s is bit s%8 of byte base+state*stride+s/8.
     */
    public static byte[] sensorMasks;
    /**
     * Tile geometry derived by init from its size argument; positions divide by tileSize to give
     * columns and rows.
     */
    private static short tileSize;
    private static short tileCenterLeft;
    private static short tileCenter;
    private static short tileBottom;
    private static short halfTile;
    private static short ledgeInset;
    /**
     * Collision values of the body tile and the tile under it, left by the last move call that was
     * not frozen; nextPlayerAnim reads tileBelow right after the player's move.
     */
    private static byte tileAtBody;
    private static byte tileBelow;
    /**
     * Event chosen during the current updateEnemy pass; every sensor that fires overwrites it.
     */
    private static byte sensorEvent;
    /**
     * Actor pools: init sizes enemies from its argument and gives 3 projectile and 5 door slots;
     * allocate fills the first null slot, and makeNoise, findTarget, the blast sensor and action
     * 54 stop at the first null, so occupied slots are expected to stay packed at the front.
     */
    public static Actor player;
    public static Actor[] enemies;
    public static Actor[] projectiles;
    public static Actor[] doors;
    public static Actor[] reserveActors;
    /**
     * Indices returned by addBox in init; each names an offset from the actor's position paired
     * with a width and height.
     */
    public static int defaultBox;
    public static int meleeBox;
    public static int grabBox;
    public static int compactBox;
    public static int kickBox;
    public static int enemyReachBox;
    public static int rightBox;
    public static int leftBox;
    public static int blastBox;
    public static int swoopBox;
    public static int projectileBox;
    public static int triggerBox;
    /**
     * Hit boxes packed by addBox: offsets hold x in the low 16 bits and y in the high 16, sizes
     * hold width low and height high, and bit 15 of each offset half marks a negative value.
     */
    public static int[] boxOffsets;
    public static int[] boxSizes;
    public static byte[] frameWidths;
    public static byte[] frameHeights;
    public static byte[] frameInfo;
    /**
     * Scratch target tile written by the climb, ledge and drop searches and by nextPlayerAnim,
     * then read by enterPlayerAnim; the search has to run in the same frame, before the animation
     * that uses it is entered.
     */
    private static int targetRow;
    private static int targetColumn;
    /**
     * Pending position corrections for applySnap: bits 1, 2, 4 and 8 pick an x alignment inside
     * the tile and 0x10, 0x20 and 0x40 a y alignment, while rowShift and columnShift are
     * whole-tile moves applied before them.
     */
    private static byte snapFlags;
    private static int rowShift;
    private static int columnShift;
    public static int cameraX;
    public static int cameraY;
    /**
     * While dialogOpen is set update does nothing; showMessage sets it and closeDialog clears it.
     */
    public static boolean dialogOpen;
    public static boolean dialogShown;
    /**
     * Y where the current fall or glide began; landing code compares the current y with it to pick
     * a hard landing and fall damage.
     */
    public static int fallStartY;
    public static int landingY;
    /**
     * Anchor found by findGrapplePoint: the player's x and the bottom unit row of the first
     * blocking tile above.
     */
    public static int grappleX;
    public static int grappleY;
    public static byte startBatarangs;
    public static byte startCharges;
    public static byte lives;
    public static byte savedLives;
    /**
     * Selected gadget: 1 to 3 are cycled by nextGadget, and 4 is set on entering animation 129
     * with the previous value kept in savedGadget until endGlide restores it.
     */
    public static byte gadget;
    public static byte savedGadget;
    public static byte batarangCount;
    public static byte chargeCount;
    public static boolean grappleUnlocked;
    public static boolean glideEnabled;
    /**
     * Respawn point, set by action 58 to the middle and bottom unit row of the player's tile.
     */
    public static int checkpointX;
    public static int checkpointY;
    public static int respawnX;
    public static int respawnY;
    public static int fallDistance;
    /**
     * Flags rebuilt by enterPlayerAnim for the animation just entered; move also sets grounded
     * whenever any actor lands, and hit reads knockbackAllowed to decide whether a blow pushes the
     * player.
     */
    public static boolean airborne;
    public static boolean grounded;
    public static boolean knockbackAllowed;
    /**
     * Signed push of the last blow on the player, stored by hit and turned into horizontal speed
     * by handlePlayerEvents.
     */
    public static int knockback;
    public static Actor grabTarget;
    public static Actor nearbyEnemy;
    public static boolean alarmRaised;
    public static boolean chargeActive;
    /**
     * Global alert from 0 to maxAlert: sightings raise it each frame, player takedowns and pounces
     * lower it, above half of maxAlert the alarm flag is set, and reaching maxAlert ends the
     * level.
     */
    public static int alertLevel;
    /**
     * Enemies that saw the living player this frame; update zeroes it first and adds
     * alertPerSighting per sighting at the end.
     */
    public static byte sightings;
    /**
     * Position and flag of the last noise made by action 16, read by sensor 23 and action 18.
     */
    public static int noiseX;
    public static int noiseY;
    public static boolean noiseMade;
    /**
     * Speeds and distances in position units, recomputed from the tile size by init; for a tile
     * size of 16, maxFallSpeed is 14, gravity 2, maxGlideFallSpeed 3 and hardLandingSpeed 7.
     */
    public static int maxFallSpeed;
    public static int maxJumpFallSpeed;
    public static int maxGlideFallSpeed;
    public static int hardLandingSpeed;
    public static int maxKnockbackSpeed;
    public static int gravity;
    public static int glideGravity;
    public static int knockbackStep;
    public static int maxDropDepth;
    public static int slowSpeed;
    public static int throwHeight;
    public static int throwOffset;
    public static short closeRange;
    public static short approachGap;
    public static short pounceHeight;
    public static short pounceMinDistance;
    public static short pounceOffset;
    public static short liftHeight;
    public static short reachLimit;
    public static int facingTolerance;
    public static int sightWidth;
    public static int patrolStep;
    public static int retreatSpeed;
    public static int runSpeed;
    public static int walkSpeed;
    public static int creepSpeed;
    public static int nearRange;
    public static int midRange;
    public static int bombNoiseRadius;
    public static int alarmNoiseRadius;
    public static int crashNoiseRadius;
    public static int batarangNoiseRadius;
    public static short takedownRange;
    public static short takedownGap;
    public static int meleeKnockback;
    public static int blastKnockback;
    public static int heavyBlastKnockback;
    public static int blastRange;
    public static int stompKnockback;
    public static int shakeAmount;
    /**
     * Squared distances, compared with squared offsets so no square root is needed; hearingRange
     * is the square of two tiles.
     */
    public static int hearingRange;
    public static int farHearingRange;
    public static int strikeKnockback;
    public static int comboKnockback;
    public static int batarangKnockback;
    public static int kickKnockback;
    public static int pounceKnockback;
    /**
     * Row counts for climbing and collision: move tests standingRows body rows when walking and
     * crouchingRows when the player crouches or is airborne.
     */
    public static int climbRows = 2;
    public static int standingRows = 3;
    public static int crouchingRows = 2;
    public static int ledgeReachRows = 1;
    public static int approachDivisor = 2;
    public static int comboLength = 14;
    public static int grappleMinRows = 7;
    public static int stompZoneTiles = 5;
    public static int longTime = 10000;
    /**
     * rollPatience gives patienceBase plus 0 to patienceRange-1, so 16 to 31 with these values,
     * always below patienceMax of 32, which waitTimeFor divides by.
     */
    public static int patienceRange = 16;
    public static int patienceBase = 16;
    public static int patienceMax = Actor.patienceRange + Actor.patienceBase;
    public static int maxAlert = 1500;
    public static int alertPerSighting;
    public static int takedownAlertDrop;
    public static int pounceAlertDrop;
    /**
     * Caps applied when mode 5 of resolveTransition adds ammunition.
     */
    public static int maxBatarangs = 9;
    public static int maxCharges = 9;
    public static int startLives;
    public static int doorRows;
    public static byte switchTotal;
    /**
     * Health removed by each kind of blow; the chip values are 30 percent of the blast values,
     * which integer division makes 1 for both.
     */
    public static int meleeDamage;
    public static int blastDamage;
    public static int blastChipDamage;
    public static int heavyMeleeDamage;
    public static int heavyBlastDamage;
    public static int heavyBlastChipDamage;
    public static int strikeDamage;
    public static int kickDamage;
    public static int heavyDamage;
    public static int pounceDamage;
    public static int batarangDamage;
    public static int explosionDamage;
    public static int stompDamage;
    /**
     * move divides a sliding actor's vx by slideFriction on each unblocked frame; knockbackDivisor
     * halves pushes in hit and handlePlayerEvents.
     */
    public static int slideFriction;
    public static int knockbackDivisor;
    /**
     * Shot counts loaded per enemy type by action 45 and spent by action 44.
     */
    public static int gunnerShots;
    public static int heavyShots;
    public static int throwerShots;
    public static int leadFactor;
    public static int heavyWaitScale;
    public static int waitScale;
    public static int batWaitScale;
    public static int lastHint;
    /**
     * Source of the last blow on the player; handlePlayerEvents applies the knockback only while
     * it is set and then clears it.
     */
    public static Actor attacker;
    public static int lastSwitch;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    /**
     * Switches used so far; doors whose rightBound equals this count open in action 54.
     */
    public static int switchesActivated;
    public static boolean hintPending;
    private static boolean respawning;
    /**
     * When false, the next update spends a life on a respawn or, with none left, opens the confirm
     * screen.
     */
    public static boolean playing;
    /**
     * Fall damage table used by enterPlayerAnim for animation 148, with heights in tiles.
     */
    private static final byte FALL_DAMAGE_LOW;
    private static final byte FALL_ROWS_LOW;
    private static final byte FALL_DAMAGE_MEDIUM;
    private static final byte FALL_ROWS_MEDIUM;
    private static final byte FALL_DAMAGE_HIGH;
    private static final byte FALL_ROWS_HIGH;
    private static final byte FALL_DAMAGE_FATAL;
    private static final byte FALL_ROWS_FATAL;
    public static int shakeX;
    public static int shakeY;
    /**
     * Box or frame index: boxFor returns it for actors of type -2, and updateDrawOffset indexes
     * the frame and box tables with it.
     */
    public int frame;
    public int x;
    public int y;
    public short vx;
    public short vy;
    /**
     * Patrol limits checked by sensor 14, with 0 meaning no limit; door actors use rightBound as
     * the switch count that opens them, and action 28 reads it as a facing flag.
     */
    public int leftBound;
    public int rightBound;
    public int homeY;
    public int destX;
    public int destY;
    /**
     * ticks counts frames in the current state or animation; waitTicks counts down toward sensors
     * 2 and 21.
     */
    public int ticks;
    public int waitTicks;
    /**
     * type selects sensor list, tables and behaviour, with 9 for the player and 10 for
     * projectiles; state indexes the type's state machine.
     */
    public short anim;
    public byte state;
    public byte type;
    /**
     * Times mode 7 has kept the actor in its current state.
     */
    public byte repeats;
    public byte shots;
    /**
     * Highest event raised on this actor since it was last delivered; raiseEvent never lowers it.
     */
    public byte pendingEvent;
    public byte health;
    public byte patience;
    public boolean facingLeft;
    /**
     * State used when calm, restored from spawnState by actions 31 and 46; 63 means none.
     */
    public byte idleState;
    public byte spawnState;
    /**
     * Bitmask from canSee: 1, 2 and 4 stand for the low, middle and high view rows in which the
     * player is visible.
     */
    public byte sight;
    public boolean sliding;
    /**
     * Ranges 0 to 2: actions 47-49 and 51 raise it, action 50 lowers it, and it selects the
     * overlay and shortens waits.
     */
    public byte alertness;
    /**
     * State held back by queueState until mode 8 releases it; 63 means empty.
     */
    public byte queuedState;
    /**
     * Point the actor heads for, with target the actor it follows, or null.
     */
    public int chaseX;
    public int chaseY;
    public Actor target;
    /**
     * Secondary animation drawn over the actor; for the player it is cleared once its length runs
     * out.
     */
    public short overlay;
    public int overlayTicks;
    public short drawX;
    public short drawY;
    /**
     * Facing at the end of the previous enemy update; handlePlayerEvents reuses it on the player
     * to hold which side a blow came from.
     */
    public boolean wasFacingLeft;
    /**
     * move still applies velocity to a frozen actor but skips collision and gravity.
     */
    public boolean frozen;
    /**
     * Cleared by hit and required by findTarget, so a victim cannot be struck again until a
     * transition or action sets it once more.
     */
    public boolean vulnerable;
    /**
     * Sensor ids run by each actor type, indexed by type; types 0, 1 and 8 share one list.
     */
    private static final byte[][] sensorLists;
    private static final byte[] triggerSensors;
    private static final byte[] turretSensors;
    private static final byte[] batSensors;
    private static final byte[] guardSensors;
    private static final byte[] noSensors;
    /**
     * Hints already shown, with -2 marking an empty slot; showHint creates it on first use and
     * resetPlayer empties it.
     */
    private static int[] shownHints;
    /**
     * Up to 40 tile markers; each value is an action code run by updatePlayer while the player
     * stands on that tile, and a value of -1 ends the list.
     */
    public static byte[] markerValues;
    public static short[] markerColumns;
    public static short[] markerRows;
    public static int mapWidth;
    public static int mapHeight;
    public static byte mapTheme;
    /**
     * Returned by tileType for positions outside the map.
     */
    private static byte outsideTile;
    /**
     * Map grid stored row by row as tiles[row*columns+column]; each byte keeps a graphic in its
     * low six bits and a collision value 0-3 in its top two.
     */
    public static short columns;
    public static short rows;
    public static byte[] tiles;
    /**
     * Next free slot in the box tables, or -1 once they are full.
     */
    public static int nextBox;

    static {
        alertPerSighting = 4;
        // With maxAlert 1500 these are 1500*15/100 = 225 for a takedown and 1500*25/100 = 375 for
        // a pounce.
        takedownAlertDrop = maxAlert * 15 / 100;
        pounceAlertDrop = maxAlert * 25 / 100;
        startLives = 2;
        doorRows = 4;
        switchTotal = 6;
        meleeDamage = 15;
        blastDamage = 5;
        blastChipDamage = blastDamage * 30 / 100;
        heavyMeleeDamage = 7;
        heavyBlastDamage = 6;
        heavyBlastChipDamage = heavyBlastDamage * 30 / 100;
        strikeDamage = 2;
        kickDamage = 4;
        heavyDamage = 4;
        pounceDamage = 4;
        batarangDamage = 2;
        explosionDamage = 24;
        stompDamage = 2;
        slideFriction = 4;
        knockbackDivisor = 2;
        gunnerShots = 6;
        heavyShots = 15;
        throwerShots = 1;
        leadFactor = 2;
        heavyWaitScale = 60;
        waitScale = 120;
        batWaitScale = 128;
        savedGadget = -1;
        attacker = null;
        switchesActivated = 0;
        hintPending = true;
        FALL_DAMAGE_LOW = 0;
        FALL_ROWS_LOW = 5;
        FALL_DAMAGE_MEDIUM = 25;
        FALL_ROWS_MEDIUM = 6;
        FALL_DAMAGE_HIGH = 66;
        FALL_ROWS_HIGH = 7;
        FALL_DAMAGE_FATAL = 100;
        FALL_ROWS_FATAL = 8;
        sensorLists = new byte[12][];
        triggerSensors = new byte[]{6};
        turretSensors = new byte[]{6, 2};
        batSensors = new byte[]{24, 23, 16, 2, 21, 17, 30, 41, 31};
        guardSensors = new byte[]{24, 23, 16, 25, 14, 26, 27, 28, 34, 2, 17, 18, 20, 30, 41, 31};
        noSensors = new byte[0];
        sensorLists[0] = guardSensors;
        sensorLists[1] = guardSensors;
        sensorLists[2] = batSensors;
        sensorLists[3] = turretSensors;
        sensorLists[4] = triggerSensors;
        sensorLists[5] = noSensors;
        sensorLists[6] = noSensors;
        sensorLists[8] = guardSensors;
        sensorLists[9] = noSensors;
        sensorLists[10] = noSensors;
        sensorLists[11] = noSensors;
    }

    /**
     * Sets up a level: creates a fresh player, derives every size-based tunable from size (the
     * tile size in position units), sizes the enemy pool from enemyCount, and registers twelve hit
     * boxes with addBox. It must run before update, and boxOffsets and boxSizes must already hold
     * arrays with nextBox at a free slot.
     */
    public static final void init(int enemyCount, int ignored, int size) {
        random = new Random();
        snapFlags = 0;
        rowShift = 0;
        columnShift = 0;
        savedGadget = -1;
        fallDistance = 0;
        alarmRaised = false;
        chargeActive = false;
        alertLevel = 0;
        sightings = 0;
        noiseX = 0;
        noiseY = 0;
        noiseMade = false;
        // resetPlayer runs before tileSize is set, and it does not read it.
        player = new Actor();
        resetPlayer();
        tileSize = (short) size;
        tileBottom = (short) (tileSize - 1);
        halfTile = (short) (tileSize / 2);
        tileCenter = halfTile;
        tileCenterLeft = (short) (tileCenter - 1);
        ledgeInset = 3;
        lives = (byte) startLives;
        maxFallSpeed = tileSize * 7 / 8;
        maxJumpFallSpeed = maxFallSpeed;
        maxGlideFallSpeed = maxFallSpeed / 4;
        hardLandingSpeed = maxFallSpeed / 2;
        maxKnockbackSpeed = maxFallSpeed;
        gravity = tileSize / 8;
        // Always 1 for a nonzero size.
        glideGravity = tileSize / tileSize;
        knockbackStep = tileSize / 8;
        // About 6.9 tiles: 110 units for a tile size of 16.
        maxDropDepth = tileSize * 55 / 8;
        slowSpeed = tileSize / 4;
        throwHeight = tileSize * 2 + 1;
        throwOffset = 0;
        approachGap = (short) (tileSize / 2);
        pounceHeight = (short) (tileSize * 3 / 2);
        pounceMinDistance = (short) (tileSize * 1);
        pounceOffset = (short) (tileSize * 3 / 2);
        liftHeight = (short) (tileSize * 3 / 4);
        reachLimit = (short) (tileSize * 29 / 8);
        facingTolerance = tileSize / 8;
        sightWidth = tileSize * 9 / 2;
        patrolStep = tileSize;
        retreatSpeed = tileSize / 2;
        runSpeed = tileSize / 4;
        walkSpeed = tileSize / 8;
        creepSpeed = tileSize / 16;
        nearRange = tileSize * 5 / 16;
        midRange = nearRange * 2;
        bombNoiseRadius = tileSize * 25 / 4;
        alarmNoiseRadius = tileSize * 25 / 4;
        crashNoiseRadius = tileSize * 25 / 4;
        batarangNoiseRadius = tileSize * 25 / 4;
        takedownRange = (short) (tileSize * 2);
        takedownGap = tileSize;
        closeRange = 1;
        blastRange = 100;
        stompKnockback = tileSize * 2;
        shakeAmount = tileSize * 3 / 8;
        hearingRange = tileSize * 2 * (tileSize * 2);
        farHearingRange = tileSize * 4 * (tileSize * 4);
        strikeKnockback = tileSize / 4;
        comboKnockback = 0;
        batarangKnockback = tileSize / 8;
        kickKnockback = tileSize;
        pounceKnockback = 0;
        meleeKnockback = tileSize;
        blastKnockback = tileSize;
        heavyBlastKnockback = tileSize / 4;
        enemies = new Actor[enemyCount];
        projectiles = new Actor[3];
        doors = new Actor[5];
        // The order of these calls fixes each box's index; arguments are width, height, then how
        // far the box's left edge lies left of x when facing right and how far its top lies above
        // y.
        grabBox = addBox(tileSize * 2, tileSize * 3, tileSize / 2, tileSize * 2);
        compactBox = addBox(tileSize, tileSize, 0, 0);
        kickBox = addBox(tileSize * 2, tileSize * 3 / 2, 0, tileSize / 2);
        defaultBox = addBox(tileSize, tileSize * 3, tileSize / 2, tileSize * 5 / 2);
        meleeBox = addBox(tileSize * 5 / 2, tileSize, 0, tileSize * 2);
        enemyReachBox = addBox(tileSize * 6, tileSize * 3, 0, tileSize * 2);
        rightBox = addBox(tileSize * 1, tileSize * 2, tileSize * 2, tileSize * 3);
        leftBox = addBox(tileSize * 1, tileSize * 2, -(tileSize * 2), tileSize * 3);
        blastBox = addBox(tileSize * 5, tileSize * 2, 0, tileSize);
        swoopBox = addBox(tileSize * 2, tileSize * 2, tileSize, tileSize * 3);
        projectileBox = addBox(tileSize, 2, tileSize / 2, 1);
        triggerBox = addBox(tileSize, tileSize, tileSize / 2, tileSize);
    }

    /**
     * Restores the player to a fresh living state: type 9 with 100 health, ammunition from
     * startCharges and startBatarangs, zero alert and all hint slots emptied; reset leaves the
     * position at -1, so callers such as respawn set it afterwards.
     */
    public static final void resetPlayer() {
        player.reset();
        player.anim = 94;
        player.state = -2;
        player.frozen = false;
        player.type = 9;
        player.resetHealth();
        player.frame = -1;
        alertLevel = 0;
        dialogShown = false;
        lastHint = -1;
        if (shownHints != null) {
            for (int i = 0; i < shownHints.length; i++) {
                shownHints[i] = -2;
            }
        }
        chargeCount = startCharges;
        batarangCount = startBatarangs;
    }

    /**
     * Refills lives only when restoreLives is true; nothing else is touched.
     */
    public static final void resetGame(boolean restoreLives) {
        if (restoreLives) {
            lives = (byte) startLives;
        }
    }

    public static final void closeDialog() {
        dialogOpen = false;
    }

    /**
     * Advances one frame: alarm from the alert level, the player, enemies and doors in range,
     * noise expiry, alert accumulation and clamping, then projectiles. Once play has stopped it
     * instead spends a life on a respawn or opens the confirm screen, and while a dialog is open
     * nothing moves.
     */
    public static final void update(int key, long time) {
        if (!dialogOpen) {
            if (playing) {
                sightings = 0;
                boolean noiseBefore = Actor.noiseMade;
                boolean alarmBefore = Actor.alarmRaised;
                // The alarm holds only while alert is strictly above half: with maxAlert 1500, 765
                // gives 51 and raises it, 750 gives 50 and clears it.
                if (alertLevel * 100 / maxAlert > 50) {
                    Actor.alarmRaised = true;
                } else {
                    Actor.alarmRaised = false;
                }
                // The sound plays only on the frame the alarm rises.
                if (!alarmBefore && Actor.alarmRaised) {
                    GameTask.playSound((byte) 8);
                }
                // Enemies run after the player, so their sensors see the player's position from
                // this frame.
                updatePlayer(key, time);
                for (int i = 0; i < enemies.length; i++) {
                    Actor enemy = enemies[i];
                    if (enemy != null && GameTask.isInRange(enemy.x, enemy.y)) {
                        updateEnemy(enemies, i);
                    }
                }
                for (int i = 0; i < doors.length; i++) {
                    Actor door = doors[i];
                    if (door != null && GameTask.isInRange(door.x, door.y)) {
                        updateEnemy(doors, i);
                    }
                }
                // A noise raised during this frame survives to the next one, so every enemy,
                // including those updated earlier in the loop, gets one sensor pass with it; a
                // noise that was already set when the frame began is cleared here.
                if (noiseBefore == Actor.noiseMade && Actor.noiseMade) {
                    Actor.noiseMade = false;
                }
                if (sightings > 0) {
                    alertLevel += sightings * alertPerSighting;
                }
                if (alertLevel > maxAlert) {
                    alertLevel = maxAlert;
                }
                // A dead player or a negative total resets the alert to zero.
                if (player.health <= 0 || alertLevel < 0) {
                    alertLevel = 0;
                }
                for (int i = 0; i < 3; i++) {
                    Actor projectile = projectiles[i];
                    if (projectile != null && GameTask.isInRange(projectile.x, projectile.y)) {
                        updateProjectile(projectiles, i);
                    }
                }
                return;
            }
            // Post-decrement: with 2 lives the player respawns and 1 remains; at 0 the confirm
            // screen opens and lives drops to -1.
            if (lives-- > 0) {
                respawn(false);
            } else {
                GameTask.openConfirm();
            }
            GameTask.keyConsumed = true;
        }
    }

    /**
     * Moves one projectile: it is dropped when off screen, turns into animation 81 when it enters
     * a tile of collision 1, and on reaching an enemy deals a blow and is removed by nulling its
     * slot.
     */
    private static void updateProjectile(Actor[] list, int index) {
        Actor projectile = list[index];
        projectile.ticks++;
        int row = projectile.y / tileSize;
        int column = projectile.x / tileSize;
        byte here = collision(row, column);
        byte ahead;
        if (projectile.facingLeft) {
            ahead = collision(row, column - 1);
        } else {
            ahead = collision(row, column + 1);
        }
        if (GameTask.isOnScreen(projectile.x, projectile.y, 0)) {
            if (projectile.anim == 81) {
                projectile.vx = 0;
                projectile.vy = 0;
                // In animation 81 it stands still until that animation's length has elapsed.
                if (projectile.ticks >= GameTask.getAnimationLength(projectile.anim)) {
                    list[index] = null;
                    return;
                }
            } else {
                // Entering a blocked tile makes a noise that enemies of types 0, 1 and 8 hear
                // within batarangNoiseRadius, reverses facing and moves one tile against the new
                // facing, then returns before any hit test.
                if (here == 1) {
                    makeNoise(projectile.x, projectile.y, batarangNoiseRadius, (byte) 29);
                    projectile.anim = 81;
                    projectile.facingLeft = !projectile.facingLeft;
                    projectile.ticks = 0;
                    projectile.vx = 0;
                    projectile.vy = 0;
                    if (projectile.facingLeft) {
                        projectile.x += tileSize;
                    } else {
                        projectile.x -= tileSize;
                    }
                    return;
                }
                // With the next tile blocked, speed drops to just under one tile per frame, so the
                // next step cannot carry it past that tile and the check above catches it.
                if (ahead == 1) {
                    if (projectile.facingLeft) {
                        projectile.vx = (short) -(tileSize - 1);
                    } else {
                        projectile.vx = (short) (tileSize - 1);
                    }
                }
            }
            Actor victim = findTarget(projectile, 3);
            if (victim != null) {
                // A blow on an enemy facing the same way and not in state 9 is kind 3 with
                // heavyDamage 4; otherwise kind 2 with batarangDamage 2.
                if (projectile.facingLeft == victim.facingLeft && victim.state != 9) {
                    hit(projectile, victim, (byte) 3, heavyDamage, batarangKnockback);
                } else {
                    hit(projectile, victim, (byte) 2, batarangDamage, batarangKnockback);
                }
                list[index] = null;
            }
        } else {
            list[index] = null;
        }
        projectile.x += projectile.vx;
    }

    /**
     * One state-machine step for an enemy or door: move and sensors pick an event, findTransition
     * looks up the packed entry for type, state and event, resolveTransition may change the next
     * state, the action runs, and on a state change the animation, sliding flag, starting speed
     * and wait are reloaded.
     */
    private static void updateEnemy(Actor[] list, int index) {
        Actor actor = list[index];
        sensorEvent = 0;
        // State 0 is the spawn state: health is refilled and event 1 is fed to the table without
        // moving or sensing.
        if (actor.state == 0) {
            actor.resetHealth();
            sensorEvent = 1;
        } else {
            // A dead actor loses its alertness and overlay but still moves and senses, so landing
            // and death events can fire.
            if (actor.health <= 0) {
                actor.alertness = 0;
                updateAlertEffect(actor);
            }
            runSensors(actor, move(actor));
        }
        int ticks = actor.ticks;
        ticks++;
        // Packed transition: next state, resolve mode and action
        int transition = findTransition(actor.type, actor.state, sensorEvent);
        // For a packed value 0x1483, next is 5, mode is (0x1483>>6)&0xf = 2 and action is 3-1 = 2;
        // a zero low field gives action -1, which performAction ignores, and the -2 returned on no
        // match decodes to next state 63.
        byte next = (byte) (transition >> 10 & 0x3f);
        int mode = transition >> 6 & 0xf;
        int action = (transition & 0x3f) - 1;
        byte newState;
        // Mode 4 keeps the current state and only runs the action.
        if (mode != 4) {
            newState = resolveTransition(actor, next, mode);
        } else {
            newState = actor.state;
        }
        // Next state 63 defers to defaultStateFor, which chooses from alertness and idleState.
        if (newState == 63) {
            newState = defaultStateFor(actor);
        }
        // The action runs before the state changes, so actions that read stateInfo, such as 12 and
        // 13, use the state being left.
        performAction(actor, action);
        if (newState != actor.state) {
            actor.state = newState;
            actor.repeats = 0;
            // The new animation comes from stateInfo at the type's base (typeInfo bits 22-31) plus
            // the new state.
            int base = typeInfo[actor.type] >> 22 & 0x3ff;
            actor.anim = (short) (stateInfo[actor.state + base] & 0xffff);
            updateSliding(actor);
            if (sensorEvent != 7) {
                startMovement(actor);
            }
            ticks = 0;
            actor.waitTicks = waitTimeFor(actor, newState);
        }
        actor.ticks = ticks;
        actor.wasFacingLeft = actor.facingLeft;
    }

    /**
     * Marks enemies of types 0, 1, 2 and 8 as sliding in states 2, 8, 35, 41 and 44; move then
     * divides their horizontal speed by slideFriction instead of startMovement zeroing it. Every
     * other actor and state ends with sliding false.
     */
    private static void updateSliding(Actor actor) {
        switch (actor.type) {
            case 0:
            case 1:
            case 2:
            case 8:
                switch (actor.state) {
                    case 2:
                    case 8:
                    case 35:
                    case 41:
                    case 44:
                        actor.sliding = true;
                        return;
                    default:
                        actor.sliding = false;
                        return;
                }
            default:
                break;
        }
        actor.sliding = false;
    }

    /**
     * Returns the ticks to wait in state. For types 0, 1 and 8, and type 2 outside states 1 and
     * 38, it derives from patience: states 3, 6, 14, 33 and 43 shorten with alertness (full, three
     * quarters, half), state 24 halves it, state 1 scales by waitScale (heavyWaitScale for type 8)
     * over patienceMax, other states use the table wait. Type 3 waits 100 in state 6. Example:
     * patience 20 gives 15 at alertness 1, and 20*120/32 = 75 in state 1 for type 0.
     */
    private static byte waitTimeFor(Actor actor, byte state) {
        lookup: {
            switch (actor.type) {
                case 0:
                case 1:
                case 8:
                    break;
                case 2:
                    switch (state) {
                        case 1:
                            return 0;
                        case 38:
                            return (byte) (actor.patience * batWaitScale / patienceMax);
                        default:
                            break;
                    }
                    break;
                case 3:
                    break lookup;
                default:
                    return (byte) (stateInfo[state + (typeInfo[actor.type] >> 22 & 0x3ff)] >> 16 & 0xff);
            }
            switch (state) {
                case 1:
                    break;
                case 3:
                case 6:
                case 14:
                case 33:
                case 43:
                    switch (actor.alertness) {
                        case 0:
                            return actor.patience;
                        case 1:
                            return (byte) (actor.patience * 3 / 4);
                        case 2:
                            return (byte) (actor.patience / 2);
                        default:
                            return (byte) (actor.patience * (actor.type == 8 ? heavyWaitScale : waitScale) / patienceMax);
                    }
                case 24:
                    return (byte) (actor.patience / 2);
                default:
                    break lookup;
            }
            return (byte) (actor.patience * (actor.type == 8 ? heavyWaitScale : waitScale) / patienceMax);
        }
        switch (state) {
            case 6:
                return 100;
            default:
                break;
        }
        return (byte) (stateInfo[state + (typeInfo[actor.type] >> 22 & 0x3ff)] >> 16 & 0xff);
    }

    /**
     * One player frame: advance the overlay, move, merge events, run any marker action on the
     * player's tile, then ask nextPlayerAnim for the next animation. A change runs leavePlayerAnim
     * on the old code, enterPlayerAnim on the new one and applySnap last, so shifts and flags set
     * by either hook move the player in the same frame.
     */
    private static void updatePlayer(int key, long time) {
        player.ticks++;
        if (player.overlay != 0) {
            player.overlayTicks++;
            if (player.overlayTicks >= GameTask.getAnimationLength(player.overlay)) {
                player.overlayTicks = 0;
                player.overlay = 0;
            }
        }
        byte event = handlePlayerEvents(move(player));
        // Tile coordinates are taken after move, so a marker fires on the tile the player ends up
        // on.
        short column = (short) (player.x / tileSize);
        short row = (short) (player.y / tileSize);
        short anim = player.anim;
        if (event == 15) {
            GameTask.clearKeyState();
        }
        // A marker's value is used directly as a performAction code.
        byte marker = markerAt(row, column);
        if (marker != -1) {
            performAction(player, marker);
        }
        short nextAnim = nextPlayerAnim(event, anim, key, time);
        if (nextAnim != anim) {
            leavePlayerAnim(anim);
            player.anim = nextAnim;
            // ticks restart before enterPlayerAnim so the new animation is timed from zero.
            player.ticks = 0;
            enterPlayerAnim(nextAnim);
            applySnap();
        }
    }

    /**
     * True for animations 95, 109 and 110; move then tests two body rows instead of three, and
     * canSee treats the player as two rows tall.
     */
    private static boolean isCrouching() {
        if (player.anim != 95 && player.anim != 109 && player.anim != 110) {
            return false;
        }
        return true;
    }

    /**
     * True when the tile two rows above the player's row in the given column has collision 1;
     * consulted before standing up from a crouch.
     */
    private static boolean isLowCeiling(int column) {
        if (collision(player.y / tileSize - 2, column) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Starts a new life at the checkpoint: alert drops to zero, enemies are reset by action 31
     * when resetEnemies is true, the player is rebuilt and play resumes. The checkpoint is written
     * after resetPlayer because reset leaves x and y at -1.
     */
    public static final void respawn(boolean resetEnemies) {
        respawning = true;
        alertLevel = 0;
        if (resetEnemies) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    // Action 31 returns an enemy to state 0 with full health and its spawn idle
                    // state, except a type-2 enemy in state 1.
                    performAction(enemies[i], 31);
                }
            }
        }
        resetPlayer();
        respawning = false;
        player.x = checkpointX;
        player.y = checkpointY;
        playing = true;
    }

    /**
     * Chooses the player's next animation from the frame's event, the current code, the held key
     * and the surrounding tiles, returning anim when nothing applies. It also writes targetRow,
     * targetColumn, fallStartY, gadget and the key-consumed flag, which enterPlayerAnim and the
     * HUD rely on. Events are handled first, then an animation ending, then death, and keys last,
     * only when the event is 15 or the animation is 129 or 96.
     */
    private static short nextPlayerAnim(byte event, short anim, int key, long time) {
        // Keys during animations 134 and 135 are handled before anything else: sideways on 135
        // returns to 134, and down on 134 over a collision-2 tile gives 136, or 150 when the tile
        // below has collision 1.
        if (event == 15 && (anim == 135 && (key == Canvas.LEFT || key == Canvas.RIGHT))) {
            return 134;
        }
        if (event == 15 && key == Canvas.DOWN && anim == 134) {
            int row = player.y / tileSize;
            int column = player.x / tileSize;
            if (collision(row, column) == 2) {
                if (collision(row + 1, column) != 1) {
                    return 136;
                }
                return 150;
            }
        }
        // Neighbourhood read once: ahead and behind follow facing, above is two rows up, aheadHigh
        // and aheadHigher three and four rows up in the column ahead.
        int row = player.y / tileSize;
        int column = player.x / tileSize;
        byte here = collision(row, column);
        int aheadColumn = player.facingLeft ? column - 1 : column + 1;
        byte ahead = collision(row, aheadColumn);
        byte below = collision(row + 1, column);
        byte belowAhead = collision(row + 1, aheadColumn);
        byte belowBehind = collision(row + 1, player.facingLeft ? column + 1 : column - 1);
        byte above = collision(row - 2, column);
        byte twoBelow = collision(row + 2, column);
        byte aheadHigh = collision(row - 3, aheadColumn);
        byte aheadHigher = collision(row - 4, aheadColumn);
        // alertLevel never exceeds maxAlert after update's clamp, so this division is 1 only when
        // the alert is exactly full; endLevel then takes action 30.
        if (alertLevel / maxAlert == 1) {
            endLevel();
            return anim;
        }
        // Leaves animation 106 for 119 when the tile two rows up is open and the player's move
        // left collision 2 below.
        if (anim == 106 && above == 0 && tileBelow == 2) {
            GameTask.keyConsumed = true;
            return 119;
        }
        nearbyEnemy = findTarget(player, 0);
        control: {
            landing: switch (event) {
                // Event 7 (falling): grab a ledge if one is in reach and the fall so far is
                // shorter than maxDropDepth; fire starts 121 when horizontal speed is at most
                // slowSpeed and 92 otherwise; while descending, up opens a glide (129) only from
                // 96 with two open rows below and glideEnabled, saving the gadget and restarting
                // the fall measure. Rising without fire goes on to the general handling.
                case 7:
                    if (anim != 122 && canGrabLedge() && player.health > 0 && player.y - fallStartY < maxDropDepth) {
                        return 111;
                    }
                    if (key == Canvas.FIRE) {
                        if (player.vx * player.vx <= slowSpeed * slowSpeed) {
                            return 121;
                        }
                        return 92;
                    }
                    if (player.vy >= 0) {
                        if (key == Canvas.UP && below != 1 && twoBelow != 1 && player.anim == 96 && glideEnabled) {
                            savedGadget = gadget;
                            fallStartY = player.y;
                            gadget = 4;
                            GameTask.hudDirty = true;
                            return 129;
                        }
                        return 96;
                    }
                    break control;
                // Event 9 (landed) falls into 11 (landed while blocked sideways); from 99 it also
                // consumes the key.
                case 9:
                    if (anim == 99) {
                        GameTask.keyConsumed = true;
                    }
                case 11:
                    // From 92, 93, 96, 121 and 139 a drop of more than FALL_ROWS_LOW tiles (80
                    // units for a tile size of 16) gives the hard landing 148 and a shorter one
                    // 140; gliding continues to the wall handling below, 131 gives 140, and any
                    // other animation lands in 94.
                    switch (anim) {
                        case 92:
                        case 93:
                        case 96:
                        case 121:
                        case 139:
                            if (Math.abs(player.y - fallStartY) > FALL_ROWS_LOW * tileSize) {
                                return 148;
                            }
                            break;
                        case 129:
                        case 130:
                            break landing;
                        case 131:
                            break;
                        default:
                            return 94;
                    }
                    return 140;
                // Event 10 (blocked sideways) continues to the wall handling after this switch.
                case 10:
                    break;
                // Event 12 from move: 112 with an open tile ahead, 94 otherwise.
                case 12:
                    if (ahead == 0) {
                        return 112;
                    }
                    return 94;
                // Hit events only change the animation on the ground: crouching picks 114 or 115,
                // standing 113 or 116, by which of the two events arrived.
                case 37:
                case 38:
                    if (grounded) {
                        if (isCrouching()) {
                            if (event == 37) {
                                return 114;
                            }
                            return 115;
                        }
                        if (event == 37) {
                            return 113;
                        }
                        return 116;
                    }
                    break control;
                // Other events while gliding: the fall start follows the player each frame, so
                // fall damage counts only from the end of the glide; a nearby enemy of a type
                // other than 2 starts 121, and ground below (collision 1, or collision 2 with
                // collision 1 ahead) ends the glide with 131.
                default:
                    switch (anim) {
                        case 129:
                        case 130:
                            fallDistance = 0;
                            fallStartY = player.y;
                            if (nearbyEnemy != null && nearbyEnemy.type != 2) {
                                return 121;
                            }
                            if (below != 1 && (below != 1 || ahead != 2) && (ahead != 1 || below != 2)) {
                                break;
                            }
                            return 131;
                        default:
                            break;
                    }
                    break control;
            }
            // Wall handling: from 96, 142 or 143 an open tile above the one ahead lets the player
            // pull up (102) with the target recorded; a glide into a wall grabs a ledge if it can,
            // otherwise the player takes stompDamage with a push of -stompKnockback, gets speed
            // 640 scaled along facing, and ends in 140 when ground of collision 1 or 2 is below.
            switch (anim) {
                case 96:
                case 142:
                case 143:
                    if (collision(row - 1, aheadColumn) == 0) {
                        targetColumn = aheadColumn;
                        targetRow = row;
                        return 102;
                    }
                    break;
                case 129:
                case 130:
                    if (canGrabLedge()) {
                        return 111;
                    }
                    hit(player, player, (byte) 8, stompDamage, -stompKnockback);
                    player.vx = GameTask.scaleToTile(player.facingLeft ? (short) -640 : (short) 640);
                    if (below != 1 && below != 2) {
                        break;
                    }
                    return 140;
                default:
                    break;
            }
            return anim;
        }
        // Event 2: the animation has run its length, so its listed successor follows, and a
        // successor of 94 becomes 95 under a low ceiling.
        if (event == 2) {
            short next = playerNextAnim[anim - 84];
            if (next != -1 && next != 94) {
                return next;
            }
            if (next == 94) {
                if (isLowCeiling(player.x / tileSize)) {
                    return 95;
                }
                return 94;
            }
        }
        // A dead player switches to 122 once; while already in 122 this check is skipped so the
        // animation is not restarted.
        if (player.health <= 0 && anim != 122) {
            return 122;
        }
        // Keys count only without another event, or during 129 and 96, so an event's choice is not
        // overridden by a held key.
        if (event == 15 || anim == 129 || anim == 96) {
            keys: switch (key) {
                // No key held: 99 and 106 go to 103, 109 to 95, 135 and 136 to 134, 153 to 94.
                case 0:
                    switch (anim) {
                        case 99:
                        case 106:
                            return 103;
                        case 109:
                            return 95;
                        case 135:
                        case 136:
                            return 134;
                        case 153:
                            return 94;
                        default:
                            break;
                    }
                    break;
                case Canvas.UP:
                    switch (anim) {
                        // Up with neither the body tile nor the one ahead of collision 2:
                        // findClimbHeight looks four rows up in the player's column, then the
                        // column ahead; heights 1, 2 and 3 pick 102, 101 and 100, height 4 starts
                        // 145 and records the fall start, and no edge gives 141. Otherwise the
                        // result is 150.
                        case 94:
                            if (here != 2 && ahead != 2) {
                                byte height = findClimbHeight((byte) 1, player.x / tileSize);
                                if (height == -1) {
                                    height = findClimbHeight((byte) 1, player.x / tileSize + (player.facingLeft ? -1 : 1));
                                }
                                switch (height) {
                                    case -1:
                                        return 141;
                                    case 1:
                                        return 102;
                                    case 2:
                                        return 101;
                                    case 3:
                                        return 100;
                                    default:
                                        fallStartY = player.y;
                                        return 145;
                                }
                            }
                            return 150;
                        case 95:
                            if (isLowCeiling(player.x / tileSize)) {
                                GameTask.keyConsumed = true;
                                return 95;
                            }
                            GameTask.keyConsumed = true;
                            return 94;
                        // From 98, climbing on (105) needs the column ahead open three and four
                        // rows up.
                        case 98:
                            if (aheadHigh == 0 && aheadHigher == 0) {
                                return 105;
                            }
                            return 98;
                        case 103:
                            return 106;
                        case 106:
                            if (here != 2) {
                                GameTask.keyConsumed = true;
                                return 94;
                            }
                            break;
                        case 133:
                            return 135;
                        // On the line, up climbs (135) while more than standingRows+1 tiles below
                        // the anchor, 64 units for a tile size of 16, and holds at 134 nearer to
                        // it.
                        case 134:
                        case 135:
                            if (player.y > grappleY + (standingRows + 1) * tileSize) {
                                return 135;
                            }
                            return 134;
                        default:
                            break;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    {
                        // forward is true when the pressed direction matches facing.
                        boolean forward = player.facingLeft && key == Canvas.LEFT || !player.facingLeft && key == Canvas.RIGHT;
                        switch (anim) {
                            case 94:
                            case 133:
                                break;
                            // Crouch-walking: a forward press into collision 1 holds 95; over open
                            // floor ahead, a drop result of 1 to 3 starts 144, any other
                            // non-negative result 104, and -1 falls through; then 109 forward and
                            // 110 backward.
                            case 95:
                            case 109:
                                if (forward && ahead == 1) {
                                    return 95;
                                }
                                if (belowAhead == 0) {
                                    switch (findDropDepth((short) maxDropDepth, player.facingLeft)) {
                                        case -1:
                                            break;
                                        case 1:
                                        case 2:
                                        case 3:
                                            return 144;
                                        default:
                                            return 104;
                                    }
                                }
                                if (forward) {
                                    return 109;
                                }
                                return 110;
                            // On 99, 103 and 106 a sideways press only turns the player.
                            case 99:
                            case 103:
                            case 106:
                                if (!forward) {
                                    player.facingLeft = !player.facingLeft;
                                }
                                break keys;
                            case 129:
                                GameTask.keyConsumed = true;
                                if (!forward) {
                                    return 130;
                                }
                                break keys;
                            // On the line, a backward press turns, and a forward press while not
                            // moving vertically swings off with 117.
                            case 134:
                                GameTask.keyConsumed = true;
                                if (!forward) {
                                    player.facingLeft = !player.facingLeft;
                                    break keys;
                                }
                                if (player.vy == 0) {
                                    return 117;
                                }
                                break keys;
                            // On 153 the run speed is reapplied unless the player is sliding, in
                            // which case sliding is cancelled.
                            case 153:
                                if (!player.sliding) {
                                    player.vx = GameTask.scaleToTile(player.facingLeft ? (short) -960 : (short) 960);
                                    break;
                                }
                                player.sliding = false;
                                break;
                            default:
                                break keys;
                        }
                        // Shared by 94, 133 and 153: backward gives 137; a low ceiling at the next
                        // position with an open body tile gives 109; a clear way ahead runs (153),
                        // or starts 144 from 94 over open floor ahead; a blocked way stays in 94.
                        if (!forward) {
                            return 137;
                        }
                        if (isLowCeiling((player.x + player.vx) / tileSize) && collision(player.y / tileSize, (player.x + player.vx) / tileSize) != 1) {
                            return 109;
                        }
                        if (ahead != 1 && ahead != 3) {
                            if (anim == 94 && belowAhead == 0) {
                                targetColumn = player.facingLeft ? column - 1 : column + 1;
                                return 144;
                            }
                            return 153;
                        }
                        return 94;
                    }
                case Canvas.DOWN:
                    switch (anim) {
                        // Down from 94 or 133 crouches.
                        case 94:
                        case 133:
                            GameTask.keyConsumed = true;
                            return 95;
                        // Down while crouched: a takedown target wins (155); with collision 2
                        // under or ahead-under the result is 149; otherwise open floor ahead or
                        // behind leads to a drop chosen by depth (144 for 1 to 3 rows, 104 ahead
                        // or 97 behind for other depths), and a drop result of -1 ahead keeps the
                        // animation.
                        case 95:
                            if (findTakedownTarget()) {
                                return 155;
                            }
                            if (below != 2 && belowAhead != 2) {
                                if (belowAhead == 0) {
                                    switch (findDropDepth((short) maxDropDepth, player.facingLeft)) {
                                        case -1:
                                            break keys;
                                        case 1:
                                        case 2:
                                        case 3:
                                            return 144;
                                        default:
                                            return 104;
                                    }
                                }
                                if (belowBehind == 0) {
                                    switch (findDropDepth((short) maxDropDepth, !player.facingLeft)) {
                                        case -1:
                                            break;
                                        case 1:
                                        case 2:
                                        case 3:
                                            return 144;
                                        default:
                                            return 97;
                                    }
                                }
                                break;
                            }
                            return 149;
                        case 98:
                            GameTask.keyConsumed = true;
                            return 120;
                        case 99:
                            if (here != 2) {
                                return 94;
                            }
                            break;
                        case 103:
                            return 99;
                        case 134:
                        case 136:
                            // On the line, down slides (136) until collision 1 is below, then 96.
                            if (below != 1) {
                                return 136;
                            }
                            return 96;
                        case 153:
                            return 95;
                        default:
                            break;
                    }
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    switch (anim) {
                        // Fire: a grab target in grabBox facing the same way as the player or in
                        // state 9 gives 90; anything else the plain strike 84.
                        case 94:
                        case 133:
                        case 153:
                            GameTask.keyConsumed = true;
                            grabTarget = findTarget(player, 1);
                            if (grabTarget != null) {
                                nearbyEnemy = grabTarget;
                                if (grabTarget.facingLeft == player.facingLeft || grabTarget.state == 9) {
                                    return 90;
                                }
                            }
                            return 84;
                        // From a crouch, fire only stands the player up, if the ceiling allows.
                        case 95:
                            if (isLowCeiling(player.x / tileSize)) {
                                GameTask.keyConsumed = true;
                                return 95;
                            }
                            GameTask.keyConsumed = true;
                            return 94;
                        case 99:
                        case 106:
                            return 103;
                        default:
                            break;
                    }
                    break;
                case Canvas.GAME_A:
                    switch (anim) {
                        case 94:
                        case 133:
                        case 153:
                            GameTask.hudDirty = true;
                            // Gadget 1 needs open space two rows up in the column ahead and a
                            // batarang left (86), gadget 2 a charge (127), gadget 3 an anchor from
                            // findGrapplePoint (132); any failure keeps the animation.
                            switch (gadget) {
                                case 1:
                                    {
                                        int throwColumn;
                                        if (player.facingLeft) {
                                            throwColumn = player.x / tileSize - 1;
                                        } else {
                                            throwColumn = player.x / tileSize + 1;
                                        }
                                        if (collision(player.y / tileSize - 2, throwColumn) == 1) {
                                            break;
                                        }
                                        if (batarangCount > 0) {
                                            GameTask.keyConsumed = true;
                                            GameTask.playSound((byte) 10);
                                            return 86;
                                        }
                                        GameTask.keyConsumed = true;
                                        break;
                                    }
                                case 2:
                                    if (chargeCount > 0) {
                                        return 127;
                                    }
                                    GameTask.keyConsumed = true;
                                    break;
                                case 3:
                                    if (findGrapplePoint()) {
                                        return 132;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Crouched gadget use mirrors the standing one with 88 and 128, but a
                        // failure stands the player up (94); a low ceiling keeps 95 before any
                        // gadget check.
                        case 95:
                            if (isLowCeiling(player.x / tileSize)) {
                                GameTask.keyConsumed = true;
                                return 95;
                            }
                            GameTask.keyConsumed = true;
                            GameTask.hudDirty = true;
                            switch (gadget) {
                                case 1:
                                    {
                                        int throwColumn;
                                        if (player.facingLeft) {
                                            throwColumn = player.x / tileSize - 1;
                                        } else {
                                            throwColumn = player.x / tileSize + 1;
                                        }
                                        if (collision(player.y / tileSize - 2, throwColumn) == 1) {
                                            break;
                                        }
                                        if (batarangCount > 0) {
                                            GameTask.keyConsumed = true;
                                            GameTask.playSound((byte) 10);
                                            return 88;
                                        }
                                        GameTask.keyConsumed = true;
                                        break;
                                    }
                                case 2:
                                    if (chargeCount > 0) {
                                        return 128;
                                    }
                                    GameTask.keyConsumed = true;
                                    break;
                                case 3:
                                    if (findGrapplePoint()) {
                                        return 132;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return 94;
                        case 99:
                        case 106:
                            return 103;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return anim;
    }

    /**
     * Finds the first enemy of type 0, 1 or 8 in state 1 on exactly the player's y and within
     * takedownRange horizontally (32 units for a tile size of 16), comparing squares, and stores
     * it in player.target for the enter and leave hooks.
     */
    private static boolean findTakedownTarget() {
        for (int i = 0; i < enemies.length; i++) {
            Actor enemy = enemies[i];
            if (enemy != null && (enemy.type == 1 || enemy.type == 0 || enemy.type == 8) && enemy.state == 1 && enemy.y == player.y
                    && (player.x - enemy.x) * (player.x - enemy.x) <= takedownRange * takedownRange) {
                player.target = enemy;
                return true;
            }
        }
        return false;
    }

    /**
     * Raises event 33 on the actor's target when it is a type 0, 1 or 8 enemy in state 23 on the
     * same y within takedownRange; actor.target must be non-null, which action 43 checks before
     * calling.
     */
    private static void warnPartner(Actor actor) {
        Actor partner = actor.target;
        if ((partner.type == 1 || partner.type == 0 || partner.type == 8) && partner.state == 23 && partner.y == actor.y
                && (actor.x - partner.x) * (actor.x - partner.x) <= takedownRange * takedownRange) {
            partner.raiseEvent((byte) 33);
        }
    }

    /**
     * Runs once when the player leaves anim and finishes what it started: releasing a batarang at
     * the end of a throw, measuring a fall, queuing tile shifts for applySnap, resetting screen
     * shake or completing a takedown. frozen is cleared first, so every exit unfreezes the player.
     */
    private static void leavePlayerAnim(short anim) {
        player.frozen = false;
        int column = player.x / tileSize;
        byte ahead = collision(player.y / tileSize, player.facingLeft ? column - 1 : column + 1);
        switch (anim) {
            case 85:
                return;
            case 86:
            case 88:
                {
                    throwBatarang();
                    return;
                }
            // Leaving 96 records the landing height and the distance fallen since fallStartY.
            case 96:
                landingY = player.y;
                fallDistance = landingY - fallStartY;
                return;
            // 97 and 104 end by moving one column against facing and climbRows+1 rows down,
            // pressed to the edge of the new tile that faces the starting column and to its bottom
            // unit row.
            case 97:
            case 104:
                if (player.facingLeft) {
                    columnShift = 1;
                    snapFlags |= 2;
                } else {
                    columnShift = -1;
                    snapFlags |= 4;
                }
                rowShift = climbRows + 1;
                snapFlags |= 0x10;
                GameTask.keyConsumed = true;
                return;
            case 113:
            case 114:
            case 115:
            case 116:
                player.vx = 0;
                break;
            case 123:
            case 125:
                GameTask.shakeX = 1;
                GameTask.shakeY = -1;
                return;
            case 124:
            case 126:
                GameTask.shakeX = 0;
                GameTask.shakeY = 0;
                return;
            case 127:
            case 128:
                GameTask.playSound((byte) 9);
                GameTask.keyConsumed = true;
                return;
            case 145:
                return;
            case 149:
                rowShift = 2;
                snapFlags |= 0x10;
                return;
            // Leaving a run into a tile of collision 1 or 3 recentres the player in its tile.
            case 153:
                if (ahead != 3 && ahead != 1) {
                    break;
                }
                snapFlags |= 1;
                return;
            // Completes a takedown if the target is still in state 1 and has not already been sent
            // event 32; a type-8 target on level 11 also counts as a switch and opens the doors
            // set for the new count through action 54.
            case 155:
                if (player.target != null && player.target.state == 1 && player.target.pendingEvent != 32) {
                    player.target.raiseEvent((byte) 32);
                    if (player.target.type == 8 && GameTask.currentLevel == 11) {
                        switchesActivated++;
                        lastSwitch = switchesActivated;
                        performAction(doors[0], 54);
                    }
                }
                player.target = null;
                return;
            default:
                break;
        }
    }

    /**
     * Sets up the animation just chosen: sliding, grounded, knockbackAllowed and airborne are
     * rebuilt from the code, velocities are set, and case work queues shifts and snap flags for
     * applySnap or lands a blow. The labelled blocks share endings: 100 to 102 snap to tile centre
     * and bottom, 117 and 118 launch with a fixed jump, and 85 or a 91 without a target strike
     * whatever the player's box touches.
     */
    private static void enterPlayerAnim(short anim) {
        int row = player.y / tileSize;
        int column = player.x / tileSize;
        int aheadColumn = player.facingLeft ? column - 1 : column + 1;
        boolean wasAirborne = Actor.airborne;
        player.sliding = false;
        grounded = false;
        knockbackAllowed = true;
        Actor.airborne = false;
        switch (anim) {
            case 113:
            case 114:
            case 115:
            case 116:
            case 148:
                player.sliding = true;
                break;
            default:
                break;
        }
        switch (anim) {
            case 130:
                player.vx = 0;
            case 92:
            case 93:
            case 96:
            case 129:
            case 131:
            case 142:
            case 143:
                Actor.airborne = true;
                break;
            case 121:
                Actor.airborne = true;
                player.vy = GameTask.scaleToTile((short) 1280);
                break;
            case 139:
                Actor.airborne = true;
                player.vx = GameTask.scaleToTile(player.facingLeft ? (short) -640 : (short) 640);
                player.vy = GameTask.scaleToTile((short) 640);
                break;
            default:
                // Animations outside the airborne set stop vertical motion, and horizontal motion
                // too unless sliding.
                if (!player.sliding) {
                    player.vx = 0;
                }
                player.vy = 0;
                break;
        }
        // Fall tracking restarts only on the change from ground to air; 121 is excluded and keeps
        // the earlier start.
        if (Actor.airborne && !wasAirborne && anim != 121) {
            fallDistance = 0;
            fallStartY = player.y;
        }
        switch (anim) {
            case 85:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 94:
            case 95:
            case 109:
            case 110:
            case 137:
            case 138:
            case 153:
            case 154:
            case 155:
                grounded = true;
                break;
            default:
                break;
        }
        // In these animations hit stores a knockback of 0, so blows deal damage without a push.
        switch (anim) {
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 111:
            case 112:
            case 117:
            case 118:
            case 119:
            case 120:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 149:
            case 150:
                knockbackAllowed = false;
                break;
            default:
                break;
        }
        strike: {
            climb: {
                switch (anim) {
                    // 84 and 90 close in on the nearby enemy through approach.
                    case 84:
                    case 90:
                        if (nearbyEnemy != null) {
                            approach(player, nearbyEnemy);
                            nearbyEnemy = null;
                            return;
                        }
                        return;
                    case 85:
                        break strike;
                    case 86:
                    case 88:
                        return;
                    // 91 strikes an enemy facing the player's way inside the player's box for
                    // heavyDamage; with none it falls back to the plain strike.
                    case 91:
                        grabTarget = findTarget(player, 2);
                        if (grabTarget != null) {
                            hit(player, grabTarget, (byte) 1, heavyDamage, comboKnockback);
                            grabTarget = null;
                            return;
                        }
                        break strike;
                    // 92 adds half the distance to the enemy to the jump speed: horizontally only
                    // beyond pounceMinDistance and not for type 2, stopping pounceOffset short;
                    // vertically when more than pounceOffset apart. With a tile size of 16 an
                    // enemy 40 units right adds (40-24)/2 = 8.
                    case 92:
                        nearbyEnemy = findTarget(player, 0);
                        if (nearbyEnemy != null) {
                            if (nearbyEnemy.type != 2 && (nearbyEnemy.x - player.x) * (nearbyEnemy.x - player.x) > pounceMinDistance * pounceMinDistance) {
                                player.vx += (short) ((nearbyEnemy.x - player.x + (player.facingLeft ? pounceOffset : -pounceOffset)) / approachDivisor);
                            }
                            if ((nearbyEnemy.y - player.y) * (nearbyEnemy.y - player.y) > pounceOffset * pounceOffset) {
                                player.vy += (short) ((nearbyEnemy.y - player.y - pounceOffset) / approachDivisor);
                            }
                            nearbyEnemy = null;
                            return;
                        }
                        return;
                    // 93 kicks: kind 1 with heavyDamage when the target faces the player's way,
                    // otherwise kind 0 with kickDamage.
                    case 93:
                        grabTarget = findTarget(player, 0);
                        if (grabTarget != null) {
                            if (grabTarget.facingLeft == player.facingLeft) {
                                hit(player, nearbyEnemy, (byte) 1, heavyDamage, kickKnockback);
                                return;
                            }
                            hit(player, nearbyEnemy, (byte) 0, kickDamage, kickKnockback);
                            return;
                        }
                        return;
                    case 98:
                        player.frozen = true;
                        return;
                    case 99:
                        player.vy = GameTask.scaleToTile((short) 960);
                        return;
                    case 100:
                        break climb;
                    case 101:
                    // 101 and 102 move the player onto the tile above targetRow in targetColumn:
                    // from row 10 with targetRow 8 the row shift is -3, and the climb ending then
                    // puts y on the bottom of row 7.
                    case 102:
                        if (player.facingLeft) {
                            columnShift = targetColumn - column;
                        } else {
                            columnShift = targetColumn - column;
                        }
                        rowShift = targetRow - row - 1;
                        break climb;
                    case 104:
                        player.facingLeft = !player.facingLeft;
                        return;
                    // 105 climbs climbRows+1 rows up into the next column, centred and on the tile
                    // bottom.
                    case 105:
                        if (player.facingLeft) {
                            columnShift = -1;
                        } else {
                            columnShift = 1;
                        }
                        snapFlags |= 1;
                        snapFlags |= 0x10;
                        rowShift = -climbRows - 1;
                        GameTask.keyConsumed = true;
                        return;
                    case 106:
                        player.vy = GameTask.scaleToTile((short) -960);
                        return;
                    case 108:
                        endLevel();
                        return;
                    case 109:
                        player.vx = GameTask.scaleToTile((short) (player.facingLeft ? -512 : 512));
                        return;
                    case 110:
                    case 130:
                    case 137:
                        player.facingLeft = !player.facingLeft;
                        return;
                    // 111 hangs from the ledge found by canGrabLedge: x stays in the player's
                    // column, pressed by flag 2 or 4 to the edge toward the ledge, and y moves to
                    // two rows below targetRow.
                    case 111:
                        if (player.facingLeft) {
                            snapFlags |= 2;
                            columnShift = targetColumn - column + 1;
                        } else {
                            snapFlags |= 4;
                            columnShift = targetColumn - column - 1;
                        }
                        rowShift = targetRow - row + climbRows;
                        snapFlags |= 0x10;
                        endGlide();
                        player.frozen = true;
                        return;
                    case 112:
                        snapFlags |= 8;
                        endGlide();
                        return;
                    case 117:
                        break;
                    case 118:
                        player.facingLeft = !player.facingLeft;
                        break;
                    case 119:
                        // 119 rises two rows onto a tile bottom.
                        rowShift = -2;
                        snapFlags |= 0x10;
                        return;
                    case 120:
                        // 120 drops one row onto the top of that tile.
                        snapFlags |= 0x20;
                        rowShift = 1;
                        return;
                    // 121 lands on the enemy: y is set pounceHeight above it, horizontal speed is
                    // dropped when both share the same whole x unit, and the blow is kind 5,
                    // lowering alert by pounceAlertDrop.
                    case 121:
                        nearbyEnemy = findTarget(player, 0);
                        if (nearbyEnemy != null) {
                            if (nearbyEnemy.x / GameTask.FIXED_ONE == player.x / GameTask.FIXED_ONE) {
                                player.vx = 0;
                            }
                            player.y = nearbyEnemy.y - pounceHeight;
                            hit(player, nearbyEnemy, (byte) 5, pounceDamage, pounceKnockback);
                            nearbyEnemy = null;
                            return;
                        }
                        return;
                    // 123 and 125 spend a charge and mark it active until 124 or 126.
                    case 123:
                    case 125:
                        chargeActive = true;
                        GameTask.hudDirty = true;
                        chargeCount--;
                        return;
                    case 124:
                    case 126:
                        chargeActive = false;
                        return;
                    // 129 restarts the fall measure and glides forward at 640 scaled.
                    case 129:
                        fallStartY = player.y;
                        if (player.facingLeft) {
                            player.vx = GameTask.scaleToTile((short) -640);
                            return;
                        }
                        player.vx = GameTask.scaleToTile((short) 640);
                        return;
                    case 131:
                        player.vx = 0;
                        return;
                    case 134:
                        player.frozen = true;
                        return;
                    case 135:
                        player.vy = GameTask.scaleToTile((short) -1280);
                        player.frozen = true;
                        return;
                    case 136:
                        player.vy = GameTask.scaleToTile((short) 1280);
                        player.frozen = true;
                        return;
                    // 139 puts the player liftHeight above the enemy, turns the enemy toward the
                    // player and strikes with kind 5 and no push.
                    case 139:
                        if (nearbyEnemy != null) {
                            player.x = nearbyEnemy.x;
                            player.y = nearbyEnemy.y - liftHeight;
                            nearbyEnemy.facingLeft = !player.facingLeft;
                            hit(player, nearbyEnemy, (byte) 5, pounceDamage, 0);
                            nearbyEnemy = null;
                            return;
                        }
                        return;
                    case 140:
                        endGlide();
                        return;
                    case 141:
                        GameTask.keyConsumed = true;
                        return;
                    case 142:
                        player.vx = GameTask.scaleToTile(player.facingLeft ? (short) -1120 : (short) 1120);
                        player.vy = GameTask.scaleToTile((short) -1440);
                        return;
                    // 144 steps into targetColumn one row down, centred, and turns around when
                    // that column has no collision-1 tile within maxDropDepth/tileSize+1 rows
                    // below, 7 rows for a tile size of 16.
                    case 144:
                        {
                            boolean open = true;
                            for (int depth = 1; depth <= maxDropDepth / tileSize + 1 && open; depth++) {
                                if (collision(row + depth, targetColumn) == 1) {
                                    open = false;
                                }
                            }
                            if (open) {
                                player.facingLeft = !player.facingLeft;
                            }
                            columnShift = targetColumn - column;
                            rowShift = 1;
                            snapFlags |= 1;
                            player.vy = GameTask.scaleToTile((short) 4);
                            GameTask.keyConsumed = true;
                            return;
                        }
                    // 145 ends in the column next to targetColumn on the side it came from,
                    // pressed to the edge facing it and to the tile bottom.
                    case 145:
                        GameTask.keyConsumed = true;
                        columnShift = targetColumn - column + (player.facingLeft ? 1 : -1);
                        snapFlags |= 0x10;
                        snapFlags |= player.facingLeft ? 2 : 4;
                        return;
                    case 146:
                    case 147:
                        player.vy = GameTask.scaleToTile((short) -640);
                        return;
                    case 148:
                        {
                            endGlide();
                            // Fall damage grows with the height fallen
                            int drop = Math.abs(player.y - fallStartY);
                            // Tiers are checked from the top: with a tile size of 16 a drop of 100
                            // units is 6.25 tiles and costs FALL_DAMAGE_MEDIUM, 25; under 5 tiles
                            // nothing is taken.
                            if (drop >= FALL_ROWS_FATAL * tileSize) {
                                player.health -= FALL_DAMAGE_FATAL;
                                endGlide();
                                return;
                            }
                            if (drop >= FALL_ROWS_HIGH * tileSize) {
                                player.health -= FALL_DAMAGE_HIGH;
                                endGlide();
                                return;
                            }
                            if (drop >= FALL_ROWS_MEDIUM * tileSize) {
                                player.health -= FALL_DAMAGE_MEDIUM;
                                endGlide();
                                return;
                            }
                            if (drop >= FALL_ROWS_LOW * tileSize) {
                                player.health -= FALL_DAMAGE_LOW;
                            }
                            endGlide();
                            return;
                        }
                    // 149 and 150 step one column forward when collision 2 lies there, then align
                    // x to the tile centre plus ledgeInset.
                    case 149:
                        if (collision(row + 1, aheadColumn) == 2) {
                            columnShift = player.facingLeft ? -1 : 1;
                        }
                        snapFlags |= 8;
                        return;
                    case 150:
                        if (collision(row, aheadColumn) == 2) {
                            columnShift = player.facingLeft ? -1 : 1;
                        }
                        snapFlags |= 8;
                        endGlide();
                        return;
                    case 153:
                        player.vx = GameTask.scaleToTile(player.facingLeft ? (short) -960 : (short) 960);
                        return;
                    // 155 turns toward the target and, if farther than takedownGap, jumps to
                    // exactly takedownGap beside it.
                    case 155:
                        if (player.target != null) {
                            player.facingLeft = player.x > player.target.x;
                            if ((player.target.x - player.x) * (player.target.x - player.x) > takedownGap * takedownGap) {
                                player.x = player.target.x + (player.facingLeft ? takedownGap : -takedownGap);
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
                // 117 and 118 (118 after turning) launch along facing with speeds 1536 and -512
                // scaled to the tile size, ending any glide.
                if (player.facingLeft) {
                    player.vx = GameTask.scaleToTile((short) -1536);
                } else {
                    player.vx = GameTask.scaleToTile((short) 1536);
                }
                player.vy = GameTask.scaleToTile((short) -512);
                endGlide();
                return;
            }
            // Ending for 100 to 102: centre in the tile and stand on its bottom unit row.
            snapFlags |= 0x10;
            snapFlags |= 1;
            GameTask.keyConsumed = true;
            endGlide();
            return;
        }
        // Strike for 85 and for 91 without a grab target.
        grabTarget = findTarget(player, 0);
        if (grabTarget != null) {
            hit(player, grabTarget, (byte) 0, strikeDamage, strikeKnockback);
            grabTarget = null;
            return;
        }
    }

    /**
     * Turns actor toward target and, when farther than approachGap, sets vx to half the remaining
     * distance less approachGap, with a negative result giving 0. With a tile size of 16 a target
     * 40 units right gives (40-8)/2 = 16.
     */
    private static void approach(Actor actor, Actor target) {
        actor.facingLeft = actor.x > target.x;
        if ((target.x - actor.x) * (target.x - actor.x) > approachGap * approachGap) {
            int gap = target.x - actor.x + (actor.facingLeft ? approachGap : -approachGap);
            actor.vx = gap < 0 ? (short) 0 : (short) (gap / approachDivisor);
        }
    }

    /**
     * Clears the HUD weapon highlight and, if gadget holds the value 4 set on entering 129,
     * restores the one saved then.
     */
    private static void endGlide() {
        GameTask.highlightedWeapon = -1;
        if (gadget == 4) {
            GameTask.hudDirty = true;
            gadget = savedGadget;
        }
    }

    /**
     * Runs action 30 when the alert is full, otherwise 29, and stops play; the next update then
     * spends a life or opens the confirm screen.
     */
    private static void endLevel() {
        performAction(player, alertLevel >= maxAlert ? 30 : 29);
        playing = false;
    }

    /**
     * Applies and clears the pending moves: whole-tile shifts first, then each set flag aligns x
     * or y inside the tile now occupied. Flags are tested in the order 1, 4, 2, 8, so a later x
     * flag overrides an earlier one. With a tile size of 16 and x 37, flag 1 gives 32+8 = 40 and
     * flag 2 gives 32.
     */
    private static void applySnap() {
        if (rowShift != 0) {
            player.y += rowShift * tileSize;
            rowShift = 0;
        }
        if (columnShift != 0) {
            player.x += columnShift * tileSize;
            columnShift = 0;
        }
        if (snapFlags != 0) {
            if ((byte) (snapFlags & 1) == 1) {
                player.x = player.x / tileSize * tileSize + halfTile;
            }
            if ((byte) (snapFlags & 4) == 4) {
                player.x = player.x / tileSize * tileSize + (tileSize - GameTask.FIXED_ONE);
            }
            if ((byte) (snapFlags & 2) == 2) {
                player.x = player.x / tileSize * tileSize;
            }
            if ((byte) (snapFlags & 8) == 8) {
                if (player.facingLeft) {
                    player.x = player.x / tileSize * tileSize + tileCenterLeft - GameTask.FIXED_ONE + ledgeInset;
                } else {
                    player.x = player.x / tileSize * tileSize + tileCenterLeft + ledgeInset;
                }
            }
            // 0x10 puts y on the tile's last unit row, where move's fall test treats the actor as
            // resting on the tile below; 0x20 puts it on the first row, 0x40 in the middle.
            if ((byte) (snapFlags & 0x10) == 16) {
                player.y = player.y / tileSize * tileSize + tileSize - 1;
            }
            if ((byte) (snapFlags & 0x20) == 32) {
                player.y = player.y / tileSize * tileSize;
            }
            if ((byte) (snapFlags & 0x40) == 64) {
                player.y = player.y / tileSize * tileSize + halfTile;
            }
            snapFlags = 0;
        }
    }

    /**
     * Merges this frame's player events, later sources winning: 15 by default, 2 when the
     * animation has a successor and has run its length, then move's event, then a pending hit 37
     * or 38. Any pending hit with an attacker also applies knockback, screen shake and overlay 81,
     * after which attacker and pendingEvent are cleared so each blow acts once.
     */
    private static byte handlePlayerEvents(byte moveEvent) {
        byte event = 15;
        byte next = (byte) playerNextAnim[player.anim - 84];
        if (next != -1 && player.ticks >= GameTask.getAnimationLength(player.anim)) {
            event = 2;
        }
        if (moveEvent != 0) {
            event = moveEvent;
        }
        if (player.pendingEvent != 0) {
            int push = Actor.knockback;
            switch (player.pendingEvent) {
                case 37:
                case 38:
                    if (attacker != null) {
                        event = player.pendingEvent;
                    }
                case 36:
                case 39:
                    if (attacker != null) {
                        player.sliding = true;
                        isCrouching();
                        player.wasFacingLeft = player.x > attacker.x;
                        player.overlayTicks = 0;
                        // Java's % keeps the sign of nextInt, so shake lies within
                        // ±(shakeAmount-1): -5 to 5 for a tile size of 16.
                        shakeX = random.nextInt() % shakeAmount;
                        shakeY = random.nextInt() % shakeAmount;
                        player.overlay = 81;
                        // On the ground the push becomes speed directly, halved; in the air each
                        // blow only nudges speed by knockbackStep; either way the result is
                        // clamped to ±maxKnockbackSpeed.
                        if (!airborne) {
                            player.vx = (short) (push / knockbackDivisor);
                        } else {
                            player.vx += push > 0 ? knockbackStep : -knockbackStep;
                        }
                        if (player.vx > maxKnockbackSpeed) {
                            player.vx = (short) maxKnockbackSpeed;
                        }
                        if (player.vx < -maxKnockbackSpeed) {
                            player.vx = (short) -maxKnockbackSpeed;
                        }
                        attacker = null;
                    }
                    break;
                default:
                    break;
            }
            player.pendingEvent = 0;
        }
        return event;
    }

    /**
     * Runs the sensors listed for the actor's type that its current state enables and sets
     * sensorEvent to what they detect; a later sensor that fires overwrites an earlier one. Types
     * 0, 1, 2 and 8 refresh sight from canSee first and use five mask bytes per state, other types
     * one. Sensor 41 runs regardless of the mask and delivers the pending event when the state
     * accepts it.
     */
    private static void runSensors(Actor actor, byte moveEvent) {
        int stride = 1;
        switch (actor.type) {
            case 0:
            case 1:
            case 2:
            case 8:
                actor.sight = canSee(actor, player, actor.facingLeft);
                stride = 5;
                break;
            default:
                break;
        }
        byte[] sensors = sensorLists[actor.type];
        int maskBase = typeInfo[actor.type] >>> 12 & 0x3ff;
        for (int s = 0; s < sensors.length; s++) {
            byte sensor = sensors[s];
            // Example: sensor 16 in state 3 with stride 5 reads bit 0 of byte maskBase+17.
            if (sensor == 41 || (sensorMasks[maskBase + actor.state * stride + sensor / 8] & 1 << sensor % 8) != 0) {
                switch (sensor) {
                    // Sensor 2 counts waitTicks down only in states whose table wait is nonzero,
                    // firing once it reaches zero.
                    case 2:
                        if ((stateInfo[actor.state + (typeInfo[actor.type] >> 22 & 0x3ff)] >> 16 & 0xff) > 0) {
                            actor.waitTicks--;
                            if (actor.waitTicks <= 0) {
                                sensorEvent = 2;
                            }
                        }
                        break;
                    case 3:
                        // Blast: every live, vulnerable enemy of a type other than 2 inside
                        // blastBox takes explosionDamage, the scan stopping at the first empty
                        // slot; event 3 fires only on the frame the actor lands.
                        for (int j = 0; j < enemies.length && enemies[j] != null; j++) {
                            Actor other = enemies[j];
                            if (other.type != 2 && other.vulnerable && other.health > 0 && overlaps(blastBox, actor, defaultBox, other)) {
                                hit(actor, other, (byte) 5, explosionDamage, 0);
                            }
                        }
                        if (moveEvent == 9) {
                            sensorEvent = 3;
                        }
                        break;
                    case 4:
                        if (isStandingOnZone(actor)) {
                            sensorEvent = 4;
                        }
                        break;
                    case 6:
                        if (overlaps(defaultBox, player, triggerBox, actor)) {
                            sensorEvent = 6;
                        }
                        break;
                    case 14:
                        // A bound of 0 is never checked.
                        if (actor.leftBound != 0 && actor.facingLeft && actor.x <= actor.leftBound) {
                            sensorEvent = 14;
                        }
                        if (actor.rightBound != 0 && !actor.facingLeft && actor.x >= actor.rightBound) {
                            sensorEvent = 14;
                        }
                        break;
                    case 16:
                        // Seeing the living player counts a sighting, may raise the alarm at once,
                        // and makes the player the chase target at the watcher's own height.
                        if (player.health > 0 && actor.sight > 0) {
                            sightings++;
                            if (alertLevel * 100 / maxAlert > 50) {
                                alarmRaised = true;
                            }
                            actor.chaseX = player.x;
                            actor.chaseY = actor.y;
                            actor.target = player;
                            sensorEvent = 16;
                        }
                        break;
                    case 17:
                        // Event 17 needs a sideways block from move, except for type 2, which
                        // reports it whenever the sensor runs.
                        if (moveEvent != 10 && actor.type != 2) {
                            break;
                        }
                        sensorEvent = sensor;
                        break;
                    case 18:
                        if (moveEvent == 13) {
                            sensorEvent = 18;
                        }
                        break;
                    case 20:
                        if (moveEvent == 9 && actor.health == 0) {
                            sensorEvent = 20;
                        }
                        break;
                    case 21:
                        // Sensor 21 fires when an alert actor's wait has run out in a state with a
                        // table wait; it does not count down itself.
                        if ((stateInfo[actor.state + (typeInfo[actor.type] >> 22 & 0x3ff)] >> 16 & 0xff) > 0 && actor.alertness > 0 && actor.waitTicks <= 0) {
                            sensorEvent = 21;
                        }
                        break;
                    case 23:
                        if (noiseMade) {
                            sensorEvent = 23;
                        }
                        break;
                    case 24:
                        if (alarmRaised) {
                            sensorEvent = 24;
                        }
                        break;
                    case 25:
                        {
                            // Look for a fallen body on the same floor, in front and in clear view
                            int row = actor.y / tileSize;
                            int column = actor.x / tileSize;
                            for (int j = 0; j < enemies.length; j++) {
                                Actor body;
                                int offset;
                                if (enemies[j] != null && GameTask.isInRange((body = enemies[j]).x, body.y) && body.health <= 0 && body.y == actor.y
                                        && ((offset = body.x - actor.x) >= 0 && !actor.facingLeft || offset <= 0 && actor.facingLeft)) {
                                    int step;
                                    if (offset >= 0) {
                                        step = 1;
                                    } else {
                                        step = -1;
                                    }
                                    int bodyColumn = body.x / tileSize;
                                    boolean clear = true;
                                    // Every column from the watcher's to the body's is checked;
                                    // when several bodies qualify, the last one in the array
                                    // becomes the target.
                                    for (int c = column; c != bodyColumn + step; c += step) {
                                        if (collision(row, c) == 1) {
                                            clear = false;
                                        }
                                    }
                                    if (clear) {
                                        actor.chaseX = body.x;
                                        actor.chaseY = body.y;
                                        actor.target = body;
                                        sensorEvent = 25;
                                    }
                                }
                            }
                            break;
                        }
                    case 26:
                        // On losing sight of the player the actor aims where the player will be in
                        // leadFactor frames, e.g. x 200 with vx 6 gives 212, and drops the target.
                        if (actor.target == player && actor.sight == 0) {
                            actor.chaseX = player.x + player.vx * leadFactor;
                            actor.chaseY = actor.y;
                            actor.target = null;
                            sensorEvent = 26;
                        }
                        break;
                    case 27:
                    case 28:
                        {
                            // Arrival means within runSpeed+1 units of destX; only x is compared.
                            int distance = actor.x - actor.destX;
                            if (distance < 0) {
                                distance = -distance;
                            }
                            if (distance < runSpeed + 1) {
                                sensorEvent = sensor;
                            }
                            break;
                        }
                    case 30:
                        if (chargeActive) {
                            sensorEvent = 30;
                        }
                        break;
                    case 31:
                        if (respawning) {
                            sensorEvent = 31;
                        }
                        break;
                    case 34:
                        {
                            // hearingRange is already squared, so the squared horizontal distance
                            // is compared; the player must also be in sight and in one of the
                            // listed animations.
                            if (actor.sight > 0 && (actor.x - player.x) * (actor.x - player.x) <= hearingRange) {
                                switch (player.anim) {
                                    case 84:
                                    case 86:
                                    case 92:
                                    case 93:
                                    case 96:
                                    case 121:
                                    case 142:
                                    case 143:
                                        sensorEvent = 34;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case 41:
                        // A pending event the current state does not accept stays pending for a
                        // later state.
                        if (actor.pendingEvent != 0 && (sensorMasks[maskBase + actor.state * stride + actor.pendingEvent / 8] & 1 << actor.pendingEvent % 8) != 0) {
                            sensorEvent = actor.pendingEvent;
                            actor.pendingEvent = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the player's x lies from the actor's x to stompZoneTiles tiles right of it and the
     * player's y is exactly one tile above the actor's; exact y equality holds for actors resting
     * on tile bottoms, where move and applySnap place them.
     */
    private static boolean isStandingOnZone(Actor actor) {
        if (player.x >= actor.x && player.x <= actor.x + stompZoneTiles * tileSize && player.y == actor.y - tileSize) {
            return true;
        }
        return false;
    }

    /**
     * Applies velocity, then resolves tiles and returns an event: 0 nothing, 7 falling, 9 landed,
     * 10 blocked sideways, 11 landed while blocked, 12 for a player resting in a collision-2 tile
     * without gravity, 13 for a non-player moving with no floor under it. It leaves tileAtBody and
     * tileBelow for the caller and applies gravity and friction; a frozen actor moves by its
     * velocity but skips everything else and returns 0.
     */
    private static byte move(Actor actor) {
        // The starting tile is read before moving, for the player's collision-2 case below.
        byte startTile = collision(actor.y / tileSize, actor.x / tileSize);
        actor.x += actor.vx;
        actor.y += actor.vy;
        int result = 0;
        boolean isPlayer = actor.type == 9;
        if (actor.frozen) {
            return 0;
        }
        int column = actor.x / tileSize;
        int row = actor.y / tileSize;
        byte here = collision(row, column);
        int aheadColumn = actor.facingLeft ? column - 1 : column + 1;
        byte ahead = collision(row, aheadColumn);
        if (actor.vx != 0) {
            int checkRow;
            // Body rows tested for a sideways block, upward from the feet row: two for a crouching
            // or airborne player, three otherwise.
            if (actor.type == 9 && (isCrouching() || airborne)) {
                checkRow = row - (crouchingRows - 1);
            } else {
                checkRow = row - (standingRows - 1);
            }
            short inset;
            int back;
            // After a block the actor goes back one column against its motion, at inset from that
            // column's left edge; with an even tile size both directions place it at the tile
            // centre.
            if (actor.vx < 0) {
                inset = (short) (tileSize / 2);
                back = 1;
            } else {
                inset = (short) (tileSize - tileSize / 2);
                back = -1;
            }
            // Enemies test for a wall only while floor lies beneath; without floor they report 13
            // and are stopped instead.
            if (isPlayer || collision(row + 1, column) != 0) {
                for (; checkRow <= row; checkRow++) {
                    byte tile = collision(checkRow, column);
                    if (tile == 1 || tile == 3) {
                        result = 10;
                        break;
                    }
                }
            } else {
                result = 13;
            }
            if (result != 0) {
                column += back;
                int nextAhead = aheadColumn + back;
                actor.x = column * tileSize + inset;
                here = collision(row, column);
                ahead = collision(row, nextAhead);
            }
        }
        // Landing needs vertical speed and collision 1 at the body, or collision 2 with collision
        // 1 ahead; the actor is lifted into the row above, onto its bottom unit row.
        if (actor.vy != 0 && (here == 1 || here == 2 && ahead == 1 || here == 1 && ahead == 2)) {
            if (result == 10) {
                result = 11;
            } else {
                result = 9;
            }
            grounded = true;
            row--;
            actor.y = row * tileSize + tileBottom;
            here = collision(row, column);
        }
        tileAtBody = here;
        tileBelow = collision(row + 1, column);
        // Dead actors fall through collision-2 tiles, unless the one below is flanked by collision
        // 1 on both sides.
        if (actor.health <= 0) {
            if (tileAtBody == 2) {
                tileAtBody = 0;
            }
            if (tileBelow == 2 && (collision(row + 1, column + 1) != 1 || collision(row + 1, column - 1) != 1)) {
                tileBelow = 0;
            }
        }
        // Falling means an open body tile with either nothing below or the actor not yet on its
        // tile's bottom row.
        boolean falling = tileAtBody == 0 && (tileBelow == 0 || actor.y % tileSize < tileBottom);
        if (actor.type == 9 && !falling && airborne && tileAtBody == 2 && (tileBelow == 2 || tileBelow == 0)) {
            falling = true;
        }
        // Result 0 applies sliding friction (vx 12 becomes 3 with slideFriction 4); landing
        // results zero both speeds and 10 and 13 only vx.
        switch (result) {
            case 0:
                if (actor.sliding) {
                    actor.vx /= slideFriction;
                }
                break;
            default:
                actor.vy = 0;
            case 10:
            case 13:
                actor.vx = 0;
                break;
        }
        if (falling) {
            boolean accelerate = false;
            fall: {
                // Player gravity depends on the animation: 92, 93, 121 and 139 fall capped at
                // maxJumpFallSpeed and 120, 131 and 142 take normal gravity, all without reporting
                // 7; gliding uses glideGravity capped at maxGlideFallSpeed; others report 7 unless
                // resting in a collision-2 tile, which gives 12.
                if (actor.type == 9) {
                    switch (actor.anim) {
                        case 92:
                        case 93:
                        case 121:
                        case 139:
                            actor.vy += gravity;
                            if (actor.vy > maxJumpFallSpeed) {
                                actor.vy = (short) maxJumpFallSpeed;
                            }
                            break fall;
                        case 120:
                        case 131:
                        case 142:
                            accelerate = true;
                            break fall;
                        case 129:
                        case 130:
                            actor.vy += glideGravity;
                            if (actor.vy > maxGlideFallSpeed) {
                                actor.vy = (short) maxGlideFallSpeed;
                            }
                            break fall;
                        case 143:
                            break;
                        default:
                            if (tileAtBody == 2 && (tileBelow == 2 || tileBelow == 0) && (startTile == 0 || result == 10)) {
                                result = 12;
                                break fall;
                            }
                            break;
                    }
                    accelerate = true;
                    if (result == 0) {
                        result = 7;
                    }
                    // Falling at hardLandingSpeed or faster highlights HUD slot 4.
                    if (actor.vy >= hardLandingSpeed) {
                        GameTask.highlightedWeapon = 4;
                        GameTask.hudDirty = true;
                    }
                } else {
                    accelerate = true;
                    result = 7;
                }
            }
            // The cap is tested before adding, so speed may pass maxFallSpeed by up to gravity for
            // one frame: with cap 14 and gravity 2, 14 becomes 16 and is clamped to 14 the next
            // frame.
            if (accelerate) {
                if (actor.vy > maxFallSpeed) {
                    actor.vy = (short) maxFallSpeed;
                } else {
                    actor.vy += gravity;
                }
            }
        }
        return (byte) result;
    }

    /**
     * Looks up the packed transition for type, state and event. It starts at the type's first
     * entry (typeInfo bits 0-11), skips state groups by counting flips of bit 31, then scans that
     * group's entries, whose triggers are sorted ascending, stopping once a trigger exceeds event.
     * It returns the low 16 bits sign-extended through short, or -2 when nothing matches.
     */
    private static int findTransition(byte type, byte state, byte event) {
        int typeIndex = type & 0xff;
        int index = typeInfo[typeIndex] & 0xfff;
        // States are separated by a flip of the top bit
        for (int s = 0; s != state; s++) {
            int marker = transitions[index] >>> 31 & 1;
            while ((transitions[index] >>> 31 & 1) == marker) {
                index++;
            }
        }
        // The entry count is read once, from the group's first entry.
        byte count = (byte) (transitions[index] >>> 23 & 0xff);
        for (int t = 0; t < count; t++) {
            byte trigger = (byte) (transitions[index] >>> 16 & 0x7f);
            if (trigger > event) {
                return -2;
            }
            if (trigger == event) {
                return (short) (transitions[index] & 0xffff);
            }
            index++;
        }
        return -2;
    }

    /**
     * Turns the table's next state into the actual one by mode: 0 takes it, 1 and 14 may insert a
     * transition state via queueState, 2, 6 and 12 attack when the player is in sight and reach, 3
     * decides by health, 5 grants items, 7 repeats the state, 8 releases a queued state, 10 and 13
     * follow a target, 11 reacts to clear sight. Cases 6, 12 and 2 fall into the case below them.
     * A type-2 actor in state 1 or 2 always goes to 1.
     */
    private static byte resolveTransition(Actor actor, byte next, int mode) {
        switch (actor.state) {
            case 1:
            case 2:
                switch (actor.type) {
                    case 2:
                        return 1;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // 26 is the attack state with no shots left; with shots it becomes 12.
        int attackState = 26;
        switch (mode) {
            case 0:
                return next;
            case 1:
                return actor.queueState(next, true);
            case 6:
                if (!actor.vulnerable) {
                    return actor.state;
                }
            case 12:
                if (actor.shots > 0) {
                    attackState = 12;
                }
            case 2:
                if (actor.sight == 0) {
                    return next;
                }
                switch (actor.type) {
                    case 0:
                    case 8:
                        if (attackState != 12 && !overlaps(boxFor(player), player, enemyReachBox, actor)) {
                            return next;
                        }
                        return (byte) attackState;
                    case 1:
                        if (overlaps(defaultBox, player, meleeBox, actor) && actor.sight > 1) {
                            actor.facingLeft = actor.x > player.x;
                            return (byte) attackState;
                        }
                        return next;
                    case 2:
                        // Type 2 uses squared tile distance: with a tile size of 16, 20 units
                        // apart gives 400/256 = 1, within closeRange, and 23 units gives 2,
                        // outside it.
                        if ((actor.x - player.x) * (actor.x - player.x) / (tileSize * tileSize) <= closeRange) {
                            if (attackState == 12) {
                                return 28;
                            }
                            if (attackState == 26) {
                                return 27;
                            }
                        }
                        return (byte) attackState;
                    default:
                        break;
                }
            // Mode 9, and types with no case above: back off into state 25 when the tile behind is
            // not collision 1 and has floor under it.
            case 9:
                {
                    int row = actor.y / tileSize;
                    int column = actor.x / tileSize;
                    int behind = actor.facingLeft ? 1 : -1;
                    if (collision(row, column + behind) != 1 && collision(row + 1, column + behind) != 0) {
                        return 25;
                    }
                    break;
                }
            case 3:
                if (actor.health <= 0) {
                    return 2;
                }
                actor.vulnerable = true;
                return next;
            // Mode 5 grants by the state being left: state 3 adds two batarangs, 4 two charges and
            // 5 25 health, each capped and flagged for a two-second HUD blink.
            case 5:
                switch (actor.state) {
                    case 3:
                        GameTask.hudDirty = true;
                        GameTask.blinkTarget = 1;
                        GameTask.blinkEndTime = System.currentTimeMillis() + 2000L;
                        GameTask.weapon1Blink = true;
                        batarangCount = (byte) Math.min(batarangCount + 2, maxBatarangs);
                        break;
                    case 4:
                        GameTask.hudDirty = true;
                        GameTask.blinkTarget = 2;
                        GameTask.blinkEndTime = System.currentTimeMillis() + 2000L;
                        GameTask.weapon2Blink = true;
                        chargeCount = (byte) Math.min(chargeCount + 2, maxCharges);
                        break;
                    case 5:
                        GameTask.hudDirty = true;
                        GameTask.blinkTarget = 0;
                        GameTask.blinkEndTime = System.currentTimeMillis() + 2000L;
                        GameTask.healthBlink = true;
                        player.health = (byte) Math.min(player.health + 25, 100);
                        break;
                    default:
                        break;
                }
                return next;
            // Mode 7 counts repeats and reloads the wait; for types 0, 1, 2 and 8 state 6 ends
            // after 2 repeats and states 9 and 21 after 10, and type 3 leaves state 6 after 11, or
            // after 4 when no batarangs remain and its idle state is 3.
            case 7:
                actor.repeats++;
                actor.waitTicks = waitTimeFor(actor, actor.state);
                switch (actor.type) {
                    case 0:
                    case 2:
                        switch (actor.state) {
                            case 6:
                                if (actor.repeats > 1) {
                                    return next;
                                }
                                break;
                            case 9:
                            case 21:
                                if (actor.repeats > 9) {
                                    return next;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (actor.state) {
                            case 6:
                                if (actor.repeats > 1) {
                                    return next;
                                }
                                break;
                            case 9:
                            case 21:
                                if (actor.repeats > 9) {
                                    return next;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (actor.state) {
                            case 6:
                                {
                                    int divisor = 1;
                                    if (batarangCount == 0 && actor.idleState == 3) {
                                        divisor = 3;
                                    }
                                    if (actor.repeats > 10 / divisor) {
                                        return next;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 8:
                        switch (actor.state) {
                            case 6:
                                if (actor.repeats > 1) {
                                    return next;
                                }
                                break;
                            case 9:
                            case 21:
                                if (actor.repeats > 9) {
                                    return next;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return actor.state;
            case 8:
                // Mode 8 releases the state queueState stored and empties the queue; with nothing
                // queued a type-2 actor goes to 37.
                if (actor.queuedState != 63) {
                    next = actor.queuedState;
                    actor.queuedState = 63;
                } else if (actor.type == 2) {
                    return 37;
                }
                return next;
            case 10:
                // Mode 10: while watching a target other than the player that is still in state 1,
                // stay and restart the wait; otherwise forget the target and move on.
                if (actor.target == null) {
                    return next;
                }
                if (actor.target != player && actor.target.state == 1) {
                    actor.waitTicks = waitTimeFor(actor, actor.state);
                    return actor.state;
                }
                actor.chaseX = 0;
                actor.chaseY = 0;
                actor.target = null;
                return next;
            case 11:
                if (actor.sight > 1) {
                    return 34;
                }
                break;
            case 13:
                // Mode 13: a target already in state 23 sends this actor to 24.
                if (actor.target != null && actor.target.state == 23) {
                    return 24;
                }
                return next;
            case 14:
                return actor.queueState(next, actor.alertness > 1);
            default:
                break;
        }
        return next;
    }

    /**
     * Runs one action code on actor; -1 means none. Codes cover turning, alertness changes,
     * rewriting collision tiles, noises, attacks on the player, resets, messages, HUD flags and
     * the checkpoint. Some codes chain by falling through (43 into 11, 13 into 12, 51 into 47 into
     * 49) or by calling performAction again (16, 18, 21, 22, 44), and afterwards the tutorial hook
     * may show a hint for the code.
     */
    private static void performAction(Actor actor, int action) {
        if (action == -1) {
            return;
        }
        // Every action first clears the HUD weapon highlight; 56 and 61 then set a new one.
        GameTask.highlightedWeapon = -1;
        switch (action) {
            case 0:
                actor.facingLeft = !actor.facingLeft;
                actor.vx = (short) -actor.vx;
                break;
            case 4:
                rollPatience(actor);
                switch (actor.type) {
                    case 2:
                        actor.idleState = 32;
                        break;
                    case 8:
                        if (actor.idleState == 18) {
                            actor.vulnerable = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                {
                    // Action 5 sets collision 1 on doorRows tiles upward from the actor's row,
                    // unless switchesActivated has already reached the count in its rightBound.
                    if (switchesActivated >= actor.rightBound) {
                        break;
                    }
                    int column = actor.x / tileSize;
                    int top = actor.y / tileSize;
                    for (int r = top; r > top - doorRows; r--) {
                        setCollision(r, column, (byte) 1);
                    }
                    break;
                }
            case 6:
                {
                    // Action 6 sets three tiles upward to collision 3; action 26 clears the same
                    // three to 0.
                    int column = actor.x / tileSize;
                    int row = actor.y / tileSize;
                    for (int k = 0; k < 3; k++) {
                        setCollision(row - k, column, (byte) 3);
                    }
                    break;
                }
            case 7:
                if (actor.type == 2) {
                    actor.vulnerable = true;
                }
                break;
            case 8:
                if (actor.type == 2) {
                    actor.vulnerable = false;
                }
                break;
            case 9:
                // Melee on the player needs overlapping boxes, a player not in 122 or 108, and
                // this actor not being the current grab target.
                if (player.anim != 122 && player.anim != 108 && grabTarget != actor && overlaps(defaultBox, player, meleeBox, actor)) {
                    hit(actor, player, (byte) 0, meleeDamage, meleeKnockback);
                }
                break;
            case 10:
                // Blast on the player needs sight bit 4 (the high row); damage and push fall off
                // linearly with squared tile distance up to blastRange 100, ten tiles. Five tiles
                // apart gives distance 25 and damage 5*75/100 = 3; within closeRange the blow is
                // kind 7.
                if (player.anim != 122 && player.anim != 108 && actor.sight >= 4) {
                    int distance = (actor.x - player.x) * (actor.x - player.x) / (tileSize * tileSize);
                    int damage = Actor.blastDamage;
                    int push = Actor.blastKnockback;
                    if (distance > blastRange) {
                        break;
                    }
                    switch (actor.type) {
                        case 8:
                            damage = heavyBlastDamage;
                            push = heavyBlastKnockback;
                            break;
                        default:
                            break;
                    }
                    hit(actor, player, distance <= closeRange ? (byte) 7 : (byte) 2, damage * (blastRange - distance) / blastRange, push * (blastRange - distance) / blastRange);
                }
                break;
            // Action 43 warns the partner, then forgets the target like 11.
            case 43:
                if (actor.target != null) {
                    warnPartner(actor);
                }
            case 11:
                actor.chaseX = 0;
                actor.chaseY = 0;
                actor.target = null;
                break;
            // Action 13 turns first; both reload waitTicks from the current state's table wait.
            case 13:
                actor.facingLeft = !actor.facingLeft;
            case 12:
                {
                    int base = typeInfo[actor.type & 0xff] >> 22 & 0x3ff;
                    actor.waitTicks = stateInfo[(actor.state & 0xff) + base] >> 16 & 0xff;
                    break;
                }
            // Action 16 records a noise at the player's position and raises alertness to 2.
            case 16:
                noiseX = player.x;
                noiseY = player.y;
                noiseMade = true;
                performAction(actor, 49);
                break;
            // Action 18 faces the noise and raises alertness to at least 1.
            case 18:
                actor.faceToward(noiseX, actor.facingLeft);
                performAction(actor, 48);
                break;
            case 19:
                {
                    int row = actor.y / tileSize;
                    int column = actor.x / tileSize;
                    // Action 19 sets five tiles upward to collision 2 and makes a noise.
                    for (int k = 0; k < 5; k++) {
                        setCollision(row - k, column, (byte) 2);
                    }
                    makeNoise(actor.x, actor.y, bombNoiseRadius, (byte) 29);
                    break;
                }
            case 20:
                makeNoise(actor.x, actor.y, crashNoiseRadius, (byte) 29);
                break;
            case 21:
                actor.faceToward(actor.destX, actor.facingLeft);
                performAction(actor, 48);
                break;
            // Action 22 counts a switch, opens doors set for the new count and shows progress:
            // with switchTotal 6, after 3 switches message 81 shows 3 remaining, after 5 message
            // 82 shows, after 6 nothing.
            case 22:
                switchesActivated++;
                performAction(actor, 54);
                if (switchesActivated != switchTotal) {
                    if (switchesActivated < switchTotal - 1) {
                        showMessage(81, switchTotal - switchesActivated);
                        break;
                    }
                    showMessage(82);
                }
                break;
            case 25:
                actor.faceToward(player.x, player.facingLeft);
                break;
            case 26:
                {
                    int column = actor.x / tileSize;
                    int row = actor.y / tileSize;
                    for (int k = 0; k < 3; k++) {
                        setCollision(row - k, column, (byte) 0);
                    }
                    break;
                }
            // Action 27 heads back to leftBound at homeY.
            case 27:
                actor.destX = actor.leftBound;
                actor.destY = actor.homeY;
                actor.faceToward(actor.destX, actor.facingLeft);
                break;
            case 28:
                if (actor.rightBound == 1) {
                    actor.facingLeft = true;
                    break;
                }
                actor.facingLeft = false;
                break;
            // Action 29 plays a sound and, with a dead player, shows a message by lives left: 34
            // with the count above 1, 35 at 1, 36 otherwise.
            case 29:
                GameTask.playSound((byte) 7);
                if (player.health <= 0) {
                    if (lives > 1) {
                        showMessage(34, lives);
                        break;
                    }
                    if (lives == 1) {
                        showMessage(35);
                        break;
                    }
                    showMessage(36);
                }
                break;
            case 30:
                GameTask.playSound((byte) 7);
                showMessage(39);
                break;
            // Actions 31 and 46 reset an enemy to its spawn settings, 46 leaving it at alertness
            // 2; a type-2 actor in state 1 is left untouched.
            case 31:
            case 46:
                if (actor.type == 2 && actor.state == 1) {
                    break;
                }
                actor.resetHealth();
                actor.repeats = 0;
                actor.chaseX = 0;
                actor.chaseY = 0;
                actor.target = null;
                actor.state = 0;
                actor.idleState = actor.spawnState;
                actor.vulnerable = true;
                if (action == 46) {
                    actor.alertness = 2;
                } else {
                    actor.alertness = 0;
                }
                updateAlertEffect(actor);
                break;
            // Action 44 spends a shot and fires: types 0, 2 and 8 through the blast (10), type 1
            // through melee (9).
            case 44:
                actor.shots--;
                switch (actor.type) {
                    case 0:
                    case 2:
                    case 8:
                        performAction(actor, 10);
                        break;
                    case 1:
                        performAction(actor, 9);
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                switch (actor.type) {
                    case 0:
                    case 2:
                        actor.shots = (byte) gunnerShots;
                        break;
                    case 1:
                        actor.shots = (byte) throwerShots;
                        break;
                    case 8:
                        actor.shots = (byte) heavyShots;
                        break;
                    default:
                        break;
                }
                break;
            // Action 51 chases the player; 47 faces the chase point; 49 raises alertness to 2.
            case 51:
                actor.chaseX = player.x;
                actor.chaseY = player.y;
                actor.target = player;
            case 47:
                actor.faceToward(actor.chaseX, actor.target != null ? actor.target.facingLeft : actor.facingLeft);
            case 49:
                if (actor.alertness < 2) {
                    actor.alertness = 2;
                }
                updateAlertEffect(actor);
                break;
            case 48:
                if (actor.alertness < 1) {
                    actor.alertness = 1;
                }
                updateAlertEffect(actor);
                break;
            // Action 50 lowers alertness by one, but not from 1 while the alarm is up, and not
            // below 0.
            case 50:
                if (actor.alertness > 1 || !alarmRaised && actor.alertness > 0) {
                    actor.alertness--;
                }
                updateAlertEffect(actor);
                break;
            // Action 54 opens every door whose rightBound equals switchesActivated by clearing
            // doorRows tiles upward; hintPending stays true only if none opened, and the loop
            // stops at the first empty slot.
            case 54:
                hintPending = true;
                for (int i = 0; i < doors.length && doors[i] != null; i++) {
                    Actor door = doors[i];
                    if (door.rightBound == switchesActivated) {
                        int column = door.x / tileSize;
                        int top = door.y / tileSize;
                        for (int r = top; r > top - doorRows; r--) {
                            setCollision(r, column, (byte) 0);
                        }
                        hintPending = false;
                    }
                }
                break;
            case 55:
                makeNoise(actor.x, actor.y, alarmNoiseRadius, (byte) 29);
                break;
            case 56:
                grappleUnlocked = true;
                GameTask.highlightedWeapon = 3;
                GameTask.hudDirty = true;
                break;
            case 57:
                {
                    GameTask.checkLevelComplete();
                    break;
                }
            case 58:
                // Action 58 sets the checkpoint only when run on the player.
                if (actor.type == 9) {
                    checkpointX = player.x / tileSize * tileSize + halfTile;
                    checkpointY = player.y / tileSize * tileSize + tileBottom;
                }
                break;
            case 61:
                GameTask.highlightedWeapon = 4;
                GameTask.hudDirty = true;
                break;
            default:
                break;
        }
        // traceEvent is empty; showTutorial only acts on codes 62 to 79.
        traceEvent(action);
        showTutorial(action);
    }

    /**
     * Sets patience to patienceBase plus a random 0 to patienceRange-1: Java's % keeps the sign of
     * nextInt, so the remainder lies in -15..15 and its absolute value in 0..15, giving 16 to 31.
     */
    private static void rollPatience(Actor actor) {
        int extra = random.nextInt() % patienceRange;
        if (extra < 0) {
            extra = -extra;
        }
        actor.patience = (byte) (patienceBase + extra);
    }

    private static void noteMove(Actor actor, int event) {}

    private static void traceEvent(int action) {}

    /**
     * With hints enabled, codes 62 to 76 show hints 1 to 15 (code minus 61) and 79 shows hint 18;
     * 77 and 78 show a message only while hintPending is set, then clear it.
     */
    private static void showTutorial(int action) {
        if (GameTask.hintsEnabled) {
            switch (action) {
                case 62:
                    showHint(1);
                    return;
                case 63:
                    showHint(2);
                    return;
                case 64:
                    showHint(3);
                    return;
                case 65:
                    showHint(4);
                    return;
                case 66:
                    showHint(5);
                    return;
                case 67:
                    showHint(6);
                    return;
                case 68:
                    showHint(7);
                    return;
                case 69:
                    showHint(8);
                    return;
                case 70:
                    showHint(9);
                    return;
                case 71:
                    showHint(10);
                    return;
                case 72:
                    showHint(11);
                    return;
                case 73:
                    showHint(12);
                    return;
                case 74:
                    showHint(13);
                    return;
                case 75:
                    showHint(14);
                    return;
                case 76:
                    showHint(15);
                    return;
                case 77:
                    if (hintPending) {
                        showMessage(74);
                        hintPending = false;
                        return;
                    }
                    break;
                case 78:
                    if (hintPending) {
                        showMessage(80);
                        hintPending = false;
                        return;
                    }
                    break;
                case 79:
                    showHint(18);
                    break;
                default:
                    break;
            }
        }
    }

    private static void showMessage(int message) {
        showMessage(message, -1);
    }

    /**
     * Opens the dialog, which stops update until closeDialog; count is -1 for a message without a
     * number.
     */
    private static void showMessage(int message, int count) {
        dialogOpen = true;
        dialogShown = true;
        GameTask.setMessage(message, GameTask.screenWidth, GameTask.messageX, true, count);
    }

    /**
     * Shows hint message hint+68 unless the hint is already recorded or was the last one shown,
     * then records it in the first free of 16 slots; once all slots are used, new hints still show
     * and only lastHint keeps them from repeating.
     */
    private static void showHint(int hint) {
        if (shownHints == null) {
            shownHints = new int[16];
            for (int i = 0; i < shownHints.length; i++) {
                shownHints[i] = -2;
            }
        }
        boolean shown = false;
        for (int i = 0; i < shownHints.length && !shown; i++) {
            shown = shownHints[i] == hint;
        }
        if (!shown && Actor.lastHint != hint) {
            showMessage(hint + 68);
            Actor.lastHint = hint;
            boolean stored = false;
            for (int i = 0; i < shownHints.length && !stored; i++) {
                if (shownHints[i] == -2) {
                    shownHints[i] = hint;
                    stored = true;
                }
            }
        }
    }

    /**
     * Alerts enemies of types 0, 1 and 8 within radius, by squared straight-line distance, raising
     * event on them and pointing their destination at the noise; the loop stops at the first empty
     * slot. With a tile size of 16 the radii are all 100 units.
     */
    private static void makeNoise(int noiseX, int noiseY, int radius, byte event) {
        int radiusSquared = radius * radius;
        for (int i = 0; i < enemies.length && enemies[i] != null; i++) {
            Actor enemy = enemies[i];
            switch (enemy.type) {
                case 0:
                case 1:
                case 8:
                    {
                        int distance = (noiseX - enemy.x) * (noiseX - enemy.x) + (noiseY - enemy.y) * (noiseY - enemy.y);
                        if (distance <= radiusSquared) {
                            enemy.raiseEvent(event);
                            enemy.destX = noiseX;
                            enemy.destY = noiseY;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Applies one blow. Player-caused kinds 1, 3 and 6 lower the alert by takedownAlertDrop and
     * kind 5 by pounceAlertDrop, floored at zero. Enemies of types 0, 1 and 8 get push halved as
     * speed along the source's facing; the player keeps it in knockback for handlePlayerEvents
     * unless knockbackAllowed is false. Kinds 2 and 3 raise 36 or 39, other kinds 37 or 38, the
     * first of each pair when source and victim face the same way.
     */
    private static void hit(Actor source, Actor victim, byte kind, int damage, int push) {
        if (source == player) {
            switch (kind) {
                case 1:
                case 3:
                case 6:
                    alertLevel -= takedownAlertDrop;
                    break;
                case 5:
                    alertLevel -= pounceAlertDrop;
                    break;
                default:
                    break;
            }
            if (alertLevel < 0) {
                alertLevel = 0;
            }
        }
        // Health can go below zero; every check uses <= 0.
        victim.health -= damage;
        victim.vulnerable = false;
        switch (victim.type) {
            case 0:
            case 1:
            case 8:
                victim.vx = (short) ((source.facingLeft ? -push : push) / knockbackDivisor);
                break;
            case 9:
                GameTask.hudDirty = true;
                Actor.attacker = source;
                if (knockbackAllowed) {
                    knockback = source.facingLeft ? -push : push;
                    break;
                }
                knockback = 0;
                break;
            default:
                break;
        }
        switch (kind) {
            case 2:
            case 3:
                victim.raiseEvent(source.facingLeft == victim.facingLeft ? (byte) 36 : (byte) 39);
                return;
            default:
                victim.raiseEvent(source.facingLeft == victim.facingLeft ? (byte) 37 : (byte) 38);
                return;
        }
    }

    /**
     * Sets the starting speed of a new state for types 0, 1 and 8: speeds are zeroed (vx kept
     * while sliding, both kept in state 17), then states 2, 4 or 40, and 5, 10 or 11 move along
     * facing at creep, walk and run speed, state 12 makes type 1 close in on the player, and state
     * 25 moves at retreatSpeed against facing. With a tile size of 16 those speeds are 1, 2, 4 and
     * 8.
     */
    private static void startMovement(Actor actor) {
        switch (actor.type) {
            case 0:
            case 1:
            case 8:
                if (actor.state != 17) {
                    if (!actor.sliding) {
                        actor.vx = 0;
                    }
                    actor.vy = 0;
                }
                switch (actor.state) {
                    case 2:
                        actor.vx = (short) (actor.facingLeft ? -creepSpeed : creepSpeed);
                        return;
                    case 4:
                    case 40:
                        actor.vx = (short) (actor.facingLeft ? -walkSpeed : walkSpeed);
                        return;
                    case 5:
                    case 10:
                    case 11:
                        actor.vx = (short) (actor.facingLeft ? -runSpeed : runSpeed);
                        return;
                    case 12:
                        if (actor.type == 1) {
                            approach(actor, player);
                            return;
                        }
                        return;
                    case 25:
                        actor.vx = (short) (actor.facingLeft ? retreatSpeed : -retreatSpeed);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Picks an actor's hit box: the frame field for type -2, by animation for the player
     * (meleeBox, kickBox, compactBox or defaultBox), projectileBox for type 10 and defaultBox
     * otherwise.
     */
    public static final int boxFor(Actor actor) {
        switch (actor.type) {
            case -2:
                return actor.frame;
            case 9:
                switch (actor.anim) {
                    case 84:
                    case 85:
                    case 90:
                    case 91:
                        return meleeBox;
                    case 92:
                    case 93:
                        return kickBox;
                    case 96:
                    case 111:
                    case 121:
                    case 129:
                    case 130:
                    case 139:
                        return compactBox;
                    default:
                        return defaultBox;
                }
            case 10:
                return projectileBox;
            default:
                return defaultBox;
        }
    }

    /**
     * Finds the enemy that actor's box touches: mode 1 uses grabBox, mode 2 needs the enemy to
     * face the same way, others use the actor's own box. A still-valid grabTarget is returned
     * first; otherwise the first in-range enemy that is past state 0, alive, vulnerable and
     * overlapping wins, the scan stopping at the first empty slot. For the player, a collision-1
     * tile one row up in the column ahead makes an enemy in another column return null at once.
     */
    private static Actor findTarget(Actor actor, int mode) {
        boolean sameFacing = false;
        boxFor(actor);
        int box;
        switch (mode) {
            case 1:
                box = Actor.grabBox;
                break;
            case 2:
                sameFacing = true;
            default:
                box = boxFor(actor);
                break;
        }
        if (grabTarget != null) {
            // An invalid grab target is dropped so later calls search again.
            if (grabTarget.health > 0 && grabTarget.vulnerable && overlaps(box, actor, boxFor(grabTarget), grabTarget)) {
                return grabTarget;
            }
            grabTarget = null;
        }
        int i = 0;
        while (i < enemies.length && enemies[i] != null) {
            Actor enemy = enemies[i];
            if (!GameTask.isInRange(enemy.x, enemy.y) || enemy.state == 0 || enemy.health <= 0 || !enemy.vulnerable || sameFacing && enemy.facingLeft != actor.facingLeft
                    || !overlaps(box, actor, boxFor(enemy), enemy)) {
                i++;
                continue;
            }
            if (actor == player && actor.x / tileSize != enemy.x / tileSize) {
                int aheadColumn;
                if (player.facingLeft) {
                    aheadColumn = player.x / tileSize - 1;
                } else {
                    aheadColumn = player.x / tileSize + 1;
                }
                if (collision(player.y / tileSize - 1, aheadColumn) == 1) {
                    return null;
                }
            }
            return enemy;
        }
        return null;
    }

    /**
     * Steps gadget 1 to 2 to 3 and back to 1, passing over 3 unless grappleUnlocked; a count of -1
     * would also pass over its gadget. From the glide value 4 it goes to 1.
     */
    public static final void nextGadget() {
        GameTask.hudDirty = true;
        do {
            gadget++;
            if (gadget > 3) {
                gadget = 1;
            }
            if (batarangCount != -1 && gadget == 1) {
                gadget = 1;
                return;
            }
            if (chargeCount != -1 && gadget == 2) {
                gadget = 2;
                return;
            }
        } while (!grappleUnlocked || gadget != 3);
        gadget = 3;
    }

    /**
     * Searches column for an edge: from standingRows+extraRows rows above the player's row it
     * moves down to the first collision-1 tile directly under a tile that is neither 1 nor 3,
     * recording it in targetRow and targetColumn. Height counts from the player's row, e.g. row 10
     * with the edge at row 8 gives 3. The column one step against facing must then hold only 0 or
     * 3 from the row above the edge down to the player's row; either failure returns -1.
     */
    private static byte findClimbHeight(byte extraRows, int column) {
        int height = -1;
        int bottom = player.y / tileSize;
        int top = bottom - standingRows - extraRows;
        boolean roomAbove = true;
        boolean found = false;
        boolean open;
        byte topTile = collision(top, column);
        if (topTile != 1 && topTile != 3) {
            open = true;
        } else {
            open = false;
        }
        int r = top + 1;
        while (r <= bottom) {
            byte tile = collision(r, column);
            if (!open || tile != 1) {
                if (tile != 1 && tile != 3) {
                    open = true;
                } else {
                    open = false;
                }
                r++;
                continue;
            }
            height = bottom - r + 1;
            targetRow = r;
            Actor.targetColumn = column;
            found = true;
            break;
        }
        if (found) {
            if (player.facingLeft) {
                column++;
            } else {
                column--;
            }
            r--;
            for (; r <= bottom; r++) {
                byte tile = collision(r, column);
                if (tile != 0 && tile != 3) {
                    roomAbove = false;
                }
            }
        }
        if (found && roomAbove) {
            return (byte) height;
        }
        return -1;
    }

    /**
     * Measures open space in the column beside the player on the side given by left: scanning down
     * from the player's row, it stops at the first tile that is not 0, records it in targetRow and
     * targetColumn, and returns the open rows minus one. Rows 10 to 12 open and 13 blocked from
     * row 10 give 2; a blocked tile at the player's own row gives -1. depth bounds how far down
     * the scan goes.
     */
    private static byte findDropDepth(short depth, boolean left) {
        int row = player.y / tileSize;
        int column = player.x / tileSize;
        int last = row + depth;
        boolean open = true;
        if (left) {
            column--;
        } else {
            column++;
        }
        while (row <= last && open) {
            if (collision(row, column) != 0) {
                open = false;
                continue;
            }
            row++;
        }
        if (row - 1 >= player.y / tileSize) {
            targetColumn = column;
            targetRow = row;
            return (byte) (row - player.y / tileSize - 1);
        }
        return -1;
    }

    /**
     * Looks in the column ahead for a ledge top: a tile of 1 or 3 under one that is neither,
     * within ledgeReachRows+1 rows starting standingRows rows above the player's row, or
     * crouchingRows when airborne, and records it in targetRow and targetColumn. The player's own
     * column must then hold collision 0 from that row through standingRows more rows.
     */
    private static boolean canGrabLedge() {
        int column = player.x / tileSize;
        int row = player.y / tileSize;
        int top = row - (airborne ? crouchingRows : standingRows);
        int bottom = top + ledgeReachRows;
        boolean roomAbove = true;
        boolean found = false;
        int aheadColumn;
        if (player.facingLeft) {
            aheadColumn = column - 1;
        } else {
            aheadColumn = column + 1;
        }
        boolean open;
        byte aboveTile = collision(top - 1, aheadColumn);
        if (aboveTile != 1 && aboveTile != 3) {
            open = true;
        } else {
            open = false;
        }
        int r;
        for (r = top; r <= bottom; r++) {
            byte tile = collision(r, aheadColumn);
            if (open && (tile == 1 || tile == 3)) {
                targetRow = r;
                targetColumn = aheadColumn;
                found = true;
                break;
            }
            if (tile != 1 && tile != 3) {
                open = true;
            } else {
                open = false;
            }
        }
        if (found) {
            int end = r + standingRows;
            for (; r <= end; r++) {
                if (collision(r, column) != 0) {
                    roomAbove = false;
                }
            }
        }
        if (found && roomAbove) {
            return true;
        }
        return false;
    }

    /**
     * True for the four grapple animations 133 to 136.
     */
    public static final boolean isGrappling() {
        switch (player.anim) {
            case 133:
            case 134:
            case 135:
            case 136:
                return true;
            default:
                return false;
        }
    }

    /**
     * Needs the player's row and the five above it free of collision 1, then takes the first
     * collision-1 tile higher up in the same column as the anchor, at its bottom unit row and the
     * player's x; false when the column is open to the top of the map.
     */
    private static boolean findGrapplePoint() {
        int row = player.y / tileSize;
        int column = player.x / tileSize;
        for (int r = row; r > row - (grappleMinRows - 1); r--) {
            if (collision(r, column) == 1) {
                return false;
            }
        }
        for (int r = row - (grappleMinRows - 1); r > -1; r--) {
            if (collision(r, column) == 1) {
                grappleX = player.x;
                grappleY = r * tileSize + tileBottom;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a bitmask of the watcher's view rows (own row 1, one up 2, two up 4) in which target
     * is visible, or 0. The watcher must be on screen and face the target, allowing
     * facingTolerance behind, and the rows must overlap; each row is blocked by any tile of 1 or 3
     * between the two columns inclusive. A crouching player counts as two rows tall. A type-2
     * watcher that is not vulnerable reports 7 when swoopBox touches the target, 0 if the player
     * crouches.
     */
    private static byte canSee(Actor watcher, Actor target, boolean lookLeft) {
        byte flags = 0;
        if (!GameTask.isOnScreen(watcher.x, watcher.y, 0)) {
            return 0;
        }
        if (watcher.type == 2 && !watcher.vulnerable) {
            boolean touching = overlaps(defaultBox, target, swoopBox, watcher);
            if (touching && isCrouching()) {
                return 0;
            }
            if (touching) {
                return 7;
            }
            if (!watcher.vulnerable) {
                return 0;
            }
        }
        int lowBlocked = -1;
        int midBlocked = -1;
        int highBlocked = -1;
        int targetLow = target.y / tileSize;
        int targetMid = (target.y - tileSize * 1) / tileSize;
        int targetHigh = (target.y - tileSize * 2) / tileSize;
        if (isCrouching() && target.type == 9) {
            targetHigh = targetMid;
        }
        int low = watcher.y / tileSize;
        int mid = (watcher.y - tileSize * 1) / tileSize;
        int high = (watcher.y - tileSize * 2) / tileSize;
        int dx = target.x - watcher.x;
        if ((targetLow >= high && targetLow <= low || targetHigh >= high && targetHigh <= low) && (dx <= facingTolerance && watcher.facingLeft || dx >= -facingTolerance && !watcher.facingLeft)) {
            int fromColumn = watcher.x / tileSize;
            int toColumn = target.x / tileSize;
            if (dx >= -facingTolerance && !lookLeft) {
                for (int c = fromColumn; c <= toColumn; c++) {
                    if (lowBlocked == -1 && (collision(low, c) == 1 || collision(low, c) == 3)) {
                        lowBlocked = 0;
                    }
                    if (midBlocked == -1 && (collision(mid, c) == 1 || collision(mid, c) == 3)) {
                        midBlocked = 0;
                    }
                    if (highBlocked == -1 && (collision(high, c) == 1 || collision(high, c) == 3)) {
                        highBlocked = 0;
                    }
                }
            } else if (dx <= facingTolerance && lookLeft) {
                for (int c = fromColumn; c >= toColumn; c--) {
                    if (lowBlocked == -1 && (collision(low, c) == 1 || collision(low, c) == 3)) {
                        lowBlocked = 0;
                    }
                    if (midBlocked == -1 && (collision(mid, c) == 1 || collision(mid, c) == 3)) {
                        midBlocked = 0;
                    }
                    if (highBlocked == -1 && (collision(high, c) == 1 || collision(high, c) == 3)) {
                        highBlocked = 0;
                    }
                }
            }
            // All three rows blocked hides the target; otherwise a row counts only if it is clear
            // and holds one of the target's rows. A target standing one row above the watcher with
            // nothing between gives 2|4 = 6.
            if (lowBlocked == 0 && midBlocked == 0 && highBlocked == 0) {
                return 0;
            }
            if (lowBlocked == -1 && (targetLow == low || targetMid == low || targetHigh == low)) {
                flags = 1;
            }
            if (midBlocked == -1 && (targetLow == mid || targetMid == mid || targetHigh == mid)) {
                flags |= 2;
            }
            if (highBlocked == -1 && (targetLow == high || targetMid == high || targetHigh == high)) {
                flags |= 4;
            }
            if (flags > 0) {
                return flags;
            }
        }
        return 0;
    }

    public static final void clear(Actor[] list) {
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                list[i] = null;
            }
            return;
        }
    }

    /**
     * Places a fresh reset Actor in the first null slot and returns it, or null when the pool is
     * full.
     */
    public static final Actor allocate(Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                list[i] = new Actor();
                list[i].reset();
                return list[i];
            }
        }
        return null;
    }

    /**
     * Spawns a batarang in a projectile slot throwHeight above the player's y, moving along facing
     * at 4800 scaled to the tile size, and spends one; returns false with none left.
     */
    private static boolean throwBatarang() {
        if (batarangCount > 0) {
            GameTask.hudDirty = true;
            Actor batarang = allocate(projectiles);
            batarang.x = player.x;
            batarang.y = player.y - throwHeight;
            batarang.facingLeft = player.facingLeft;
            batarang.anim = 151;
            batarang.ticks = 0;
            batarang.frame = -1;
            batarang.type = 10;
            if (batarang.facingLeft) {
                batarang.vx = GameTask.scaleToTile((short) -4800);
                batarang.x = player.x - throwOffset;
            } else {
                batarang.vx = GameTask.scaleToTile((short) 4800);
                batarang.x = player.x + throwOffset;
            }
            batarang.vy = 0;
            batarangCount--;
            return true;
        }
        return false;
    }

    /**
     * Overlay 83 at alertness 1, 82 at alertness 2 and none otherwise, restarted from tick 0, for
     * types 0, 1, 2 and 8.
     */
    private static void updateAlertEffect(Actor actor) {
        switch (actor.type) {
            case 0:
            case 1:
            case 2:
            case 8:
                switch (actor.alertness) {
                    case 1:
                        actor.overlay = 83;
                        actor.overlayTicks = 0;
                        return;
                    case 2:
                        actor.overlay = 82;
                        actor.overlayTicks = 0;
                        return;
                    default:
                        actor.overlay = 0;
                        actor.overlayTicks = 0;
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Picks the state behind next-state 63: alert enemies of types 0, 1, 2 and 8 go to 5 when
     * their idle state is 4 and the alarm is up, otherwise 6; calm ones return to idleState. Both
     * paths pass through queueState, which empties the queue here. Other types use idleState
     * directly.
     */
    public static final byte defaultStateFor(Actor actor) {
        switch (actor.type) {
            case 0:
            case 1:
            case 2:
            case 8:
                switch (actor.alertness) {
                    case 1:
                    case 2:
                        if (actor.idleState == 4 && alarmRaised) {
                            return actor.queueState((byte) 5, true);
                        }
                        return actor.queueState((byte) 6, true);
                    default:
                        return actor.queueState(actor.idleState, false);
                }
            default:
                return actor.idleState;
        }
    }

    // Packed values hold a 9-bit magnitude with a sign bit above it
    public static final short boxOffsetX(int box) {
        // ORing 0xfe00 sign-extends the 10-bit field: raw 0x3ff gives -1 and 0x200 gives -512.
        short value = (short) (boxOffsets[box] & 0x1ff);
        if ((boxOffsets[box] >>> 9 & 1) == 1) {
            value |= 0xfe00;
        }
        return value;
    }

    /**
     * Same decoding for the field starting at bit 10.
     */
    public static final short boxOffsetY(int box) {
        short value = (short) (boxOffsets[box] >>> 10 & 0x1ff);
        if ((boxOffsets[box] >>> 19 & 1) == 1) {
            value |= 0xfe00;
        }
        return value;
    }

    /**
     * Same decoding applied to boxSizes.
     */
    public static final short boxWidth(int box) {
        short value = (short) (boxSizes[box] & 0x1ff);
        if ((boxSizes[box] >>> 9 & 1) == 1) {
            value |= 0xfe00;
        }
        return value;
    }

    public static final short boxHeight(int box) {
        short value = (short) (boxSizes[box] >>> 10 & 0x1ff);
        if ((boxSizes[box] >>> 19 & 1) == 1) {
            value |= 0xfe00;
        }
        return value;
    }

    /**
     * Computes the sprite's draw offset with actor.frame indexing frameWidths and the box size
     * tables; facing left mirrors the x offset within the frame width, and the player adds the
     * current screen shake.
     */
    public static final void updateDrawOffset(Actor actor) {
        byte width = frameWidths[actor.frame];
        short left = boxWidth(actor.frame);
        short top = boxHeight(actor.frame);
        if (actor.facingLeft) {
            actor.drawX = (short) (width - left * GameTask.FIXED_ONE);
        } else {
            actor.drawX = (short) (left * GameTask.FIXED_ONE);
        }
        actor.drawY = (short) (top * GameTask.FIXED_ONE);
        if (actor.type == 9) {
            actor.drawX += shakeX;
            actor.drawY += shakeY;
        }
    }

    /**
     * Returns an actor to neutral defaults: off the map at -1, type -2, health 4, idle state 63,
     * vulnerable, with no target, overlay, velocity or bounds; callers then set type, position and
     * animation.
     */
    public final void reset() {
        ticks = 0;
        waitTicks = 0;
        x = -1;
        y = -1;
        vx = 0;
        vy = 0;
        rightBound = 0;
        leftBound = 0;
        health = 4;
        anim = -1;
        state = 0;
        type = -2;
        pendingEvent = 0;
        idleState = 63;
        facingLeft = false;
        frozen = false;
        vulnerable = true;
        repeats = 0;
        chaseX = 0;
        chaseY = 0;
        target = null;
        overlay = 0;
        overlayTicks = 0;
        wasFacingLeft = false;
        sight = 0;
        alertness = 0;
        frame = -1;
        sliding = false;
    }

    /**
     * Health by type: 8 for type 8, 100 for the player (9), 4 for every other type.
     */
    public final void resetHealth() {
        switch (type) {
            case 0:
            case 1:
            case 2:
                health = 4;
                return;
            case 8:
                health = 8;
                return;
            case 9:
                health = 100;
                return;
            default:
                health = 4;
                return;
        }
    }

    /**
     * Turns toward targetX, reversing vx if it points away; an equal x changes nothing.
     */
    private void faceToward(int targetX, boolean facing) {
        int offset = x - targetX;
        if (offset != 0) {
            if (offset > 0 && vx > 0 || offset < 0 && vx < 0) {
                vx = (short) -vx;
            }
            facingLeft = offset > 0;
        }
    }

    /**
     * Returns queuedState directly when the actor's alertness already matches alert; otherwise it
     * stores the state and returns 16 (becoming alert) or 39 (calming down), for mode 8 to release
     * later. An empty queue is 63.
     */
    private byte queueState(byte queuedState, boolean alert) {
        if (alert && alertness < 1) {
            this.queuedState = queuedState;
            return 16;
        }
        if (!alert && alertness > 0) {
            this.queuedState = queuedState;
            return 39;
        }
        this.queuedState = 63;
        return queuedState;
    }

    /**
     * Keeps only the highest event code pending, so a blow event 36-39 replaces a lower pending
     * event such as 29 or 33, but not the reverse.
     */
    private void raiseEvent(byte pendingEvent) {
        if (this.pendingEvent < pendingEvent) {
            this.pendingEvent = pendingEvent;
        }
    }

    /**
     * Fixed capacities: 3001 tile bytes and 40 marker slots.
     */
    public static final void allocateMap() {
        tiles = new byte[3001];
        markerValues = new byte[40];
        markerColumns = new short[40];
        markerRows = new short[40];
    }

    /**
     * -1 marks an empty marker slot and ends markerAt's scan; row and column -2 match no tile.
     */
    public static final void clearMarkers() {
        for (int i = 0; i < markerValues.length; i++) {
            markerValues[i] = -1;
            markerColumns[i] = -2;
            markerRows[i] = -2;
        }
    }

    // Low six bits of a tile hold its graphic
    public static final byte tileType(int row, int column) {
        if (row < rows && column < columns && row >= 0 && column >= 0) {
            return (byte) (tiles[row * columns + column] & 0x3f);
        }
        return outsideTile;
    }

    /**
     * Scans up to the first empty slot; the first match wins.
     */
    public static final byte markerAt(short row, short column) {
        for (int i = 0; i < markerValues.length && markerValues[i] != -1; i++) {
            if (markerColumns[i] == column && markerRows[i] == row) {
                return markerValues[i];
            }
        }
        return -1;
    }

    /**
     * Stores the marker in the first empty slot; with all 40 used it is dropped.
     */
    public static final void addMarker(short row, short column, byte value) {
        for (int i = 0; i < markerValues.length; i++) {
            if (markerValues[i] == -1) {
                markerValues[i] = value;
                markerColumns[i] = column;
                markerRows[i] = row;
                return;
            }
        }
    }

    // High two bits of a tile hold its collision type; outside the map is solid
    public static final byte collision(int row, int column) {
        // Example: a tile byte of 0x85 gives (0x85 & 0xc0) >> 6 = 2.
        if (row < rows && column < columns && row >= 0 && column >= 0) {
            return (byte) ((tiles[row * columns + column] & 0xc0) >> 6);
        }
        return 1;
    }

    /**
     * Rewrites only a tile's top two bits, keeping its graphic: 0x45 set to 2 becomes 0x85. Unlike
     * collision it does not check bounds, so row and column must lie inside the map.
     */
    public static final void setCollision(int row, int column, byte value) {
        byte tile = tiles[row * columns + column];
        byte cleared = (byte) (tile & ~0xc0);
        byte updated = (byte) (cleared | value << 6 & 0xc0);
        tiles[row * columns + column] = updated;
    }

    /**
     * Registers a hit box in the next free slot and returns its index, or -1 once the tables are
     * full. Each value goes in a 16-bit half with bit 15 as its sign, so an offset of -32 is
     * stored as 0x8020.
     */
    public static final int addBox(int width, int height, int offsetX, int offsetY) {
        if (Actor.nextBox > -1) {
            if (offsetX < 0) {
                offsetX = -offsetX | 0x8000;
            }
            if (offsetY < 0) {
                offsetY = -offsetY | 0x8000;
            }
            boxOffsets[Actor.nextBox] = offsetX | offsetY << 16;
            boxSizes[Actor.nextBox] = width | height << 16;
            int index = Actor.nextBox;
            Actor.nextBox++;
            if (Actor.nextBox == boxOffsets.length) {
                Actor.nextBox = -1;
            }
            return index;
        }
        return -1;
    }

    /**
     * Tests two actors' hit boxes for overlap, edges that touch counting as overlap. A box's left
     * edge lies anchorX left of the actor's x, mirrored to width minus the offset when facing
     * left, and its top lies offsetY above y. With a tile size of 16, defaultBox (width 16,
     * offsets 8 and 40) at x 100, y 200 spans 92 to 108 and 160 to 208.
     */
    public static final boolean overlaps(int box, Actor actor, int otherBox, Actor other) {
        int offsets = boxOffsets[box];
        int sizes = boxSizes[box];
        int otherOffsets = boxOffsets[otherBox];
        int otherSizes = boxSizes[otherBox];
        int width = sizes & 0xffff;
        int height = sizes >> 16 & 0xffff;
        int otherWidth = otherSizes & 0xffff;
        int otherHeight = otherSizes >> 16 & 0xffff;
        int offsetX = offsets & 0x7fff;
        if ((offsets >>> 15 & 1) == 1) {
            offsetX *= -1;
        }
        int offsetY = offsets >> 16 & 0x7fff;
        if ((offsets >>> 31 & 1) == 1) {
            offsetY *= -1;
        }
        int otherOffsetX = otherOffsets & 0x7fff;
        if ((otherOffsets >>> 15 & 1) == 1) {
            otherOffsetX *= -1;
        }
        int otherOffsetY = otherOffsets >> 16 & 0x7fff;
        if ((otherOffsets >>> 31 & 1) == 1) {
            otherOffsetY *= -1;
        }
        int anchorX = actor.facingLeft ? width - offsetX : offsetX;
        int otherAnchorX = other.facingLeft ? otherWidth - otherOffsetX : otherOffsetX;
        int left = actor.x - anchorX;
        int right = left + width;
        int top = actor.y - offsetY;
        int bottom = top + height;
        int otherLeft = other.x - otherAnchorX;
        int otherRight = otherLeft + otherWidth;
        int otherTop = other.y - otherOffsetY;
        int otherBottom = otherTop + otherHeight;
        if (left > otherRight) {
            return false;
        }
        if (right < otherLeft) {
            return false;
        }
        if (top > otherBottom) {
            return false;
        }
        if (bottom < otherTop) {
            return false;
        }
        return true;
    }
}
