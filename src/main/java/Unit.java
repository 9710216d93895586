/**
 * Represents one moving sprite with an order of card types to be received. reset loads the orders
 * row for kind into queue, along with satisfaction, damage and timer periods. receiveItem checks
 * an item against the queue head and moves along through nextItem until the order ends in SERVED.
 * decay and decayStat count timers down to lower satisfaction and damage, and zero satisfaction
 * while waiting in a seat starts BOUNCING. advance, move and returnToSlot step the position each
 * call, and tickAnimation cycles frames, turning CROSSING into EXPLODING.
 */
public final class Unit {
    private static final int WAITING = 1;
    private static final int SERVED = 5;
    private static final int EXITING = 12;
    private static final int CROSSING = 13;
    /**
     * States 11 and 14 are also set as bare numbers below.
     */
    private static final int BOUNCING = 15;
    private static final int EXPLODING = 16;

    public int x, y, state, frame;
    private final int  speed;
    public int level;
    public int kind;
    public final int typeId;
    public int seat;

    /**
     * Holds the current order; served entries are nulled and queueIndex points at the next one.
     */
    public final CardType[] queue = new CardType[8];

    public int queueIndex;

    public int satisfaction, damage;

    private int decayInterval, decayReset;
    public int decayTimer, stepTimer;

    private final int animPeriod;
    private int decayAnim;
    public int baseScore;   

    public boolean paused = false;
    public int stunTicks;

    public boolean visible = true;
    public boolean dead = false;

    public int spriteWidth;
    public int spriteHeight;
    private boolean full = false;

    /**
     * One row per kind (0..11) with 8 entries each. A null entry ends the order, and baseScores
     * must have a matching entry for every row.
     */
    private final CardType[][] orders = {
            { GameState.cardTypeTwentyTwo, GameState.cardTypeZero, GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, GameState.cardTypeTwentyTwo, GameState.cardTypeTen, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeOne, null, null, null, null, null, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, null, null, null, null, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, GameState.cardTypeTwentyTwo, GameState.cardTypeTwelve },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeZero, GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, GameState.cardTypeTwentyTwo, GameState.cardTypeNine, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, GameState.cardTypeTwentyTwo, GameState.cardTypeThirteen },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, GameState.cardTypeTwentyTwo, GameState.cardTypeZero, GameState.cardTypeTwentyTwo, GameState.cardTypeEleven, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo,null,null,null,null, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, null, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, null, null, null, null, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, GameState.cardTypeTwentyTwo, GameState.cardTypeZero, GameState.cardTypeTwentyTwo, GameState.cardTypeNineteen, null },
            { GameState.cardTypeTwentyTwo, GameState.cardTypeThree, GameState.cardTypeFour, GameState.cardTypeTwentyTwo, GameState.cardTypeOne, GameState.cardTypeTwo, GameState.cardTypeTwentyTwo, GameState.cardTypeEighteen },
    };

    /**
     * Indexed by kind, with one score per orders row.
     */
    private static final int[] baseScores = {200, 50, 100, 250, 200, 250, 200, 100, 200, 100, 200, 250};


    /**
     * Starts below the screen (y 226 > 176) in state 11. The sprite size comes from
     * Assets.firstFrames[kind].
     */
    public Unit(int orderId, int kind, int customerType) {

        this.kind = kind;
        typeId = customerType;
        state  = 11;
        animPeriod = 2; 
        frame = 1;
        speed  = 6;
        // An orderId of 0..2 gives level 1, and anything higher gives level 2.
        level = orderId <= 2 ? 1 : 2;
        seat = -1;                  
        x = 66;
        y = 226; 
        queueIndex  = 0;
        // Assets.firstFrames[kind] must name a loaded image, since both sizes are read from it
        // here.
        spriteWidth = GameScreen.getImage(Assets.firstFrames[kind]).getWidth();
        spriteHeight =GameScreen.getImage(Assets.firstFrames[kind]).getHeight();
    }


    public final void advance() {

        // Moves down 6 pixels a call until fully below the 176-pixel screen.
        if (y < 176 + spriteHeight) y += speed;
        else state = EXITING;

    }


    /**
     * Each call sinks speed/3 = 2 pixels, then steers x to within 7 pixels of 66 before moving
     * down by speed until the centre is half a sprite above the bottom edge, then sets state 11. A
     * CROSSING unit does not move here.
     */
    public final void move() {

        if(state != CROSSING && state != EXPLODING){
            y += (speed/3);
            if(x < 66-(speed +1)) x += speed;
            else if(x > 66+ speed +1) x -= speed;
            else if(y < 176-(spriteHeight >>1)) y += speed;
            else state = 11;
        }   else
        if(state == EXPLODING){
            // An exploding unit rises 3 pixels a call until wholly above the top, then is parked
            // below the screen in state 11.
            if (y > -spriteHeight) {
                y -= 3;
            } else {
                y = 246; // уводим за экран
                state = 11;
            }
        }


    }


    /**
     * seat is used as a slot index and must be 0..5 here. Slots 0..2 are the left column and
     * 3..5 the right. The unit climbs first, turns sideways only once within half a slot of the
     * row, then snaps to the slot and waits.
     */
    public final void returnToSlot() {
        int centerX = Slot.slotX[seat];
        int centerY = Slot.slotY[seat];

        // For example, speed 6 and slotSize 40 keep it climbing while more than 10 pixels below
        // the row centre.
        if(y > centerY + (Slot.slotSize >>2)){
            y -= speed;
            state = 14;
            if(x > centerX && seat <=2 && (y - ( Slot.slotSize >>1)) <= centerY) x -= speed;
            else if(x < centerX && seat >= 3 && (y - ( Slot.slotSize >>1)) <= centerY) x += speed;
            else if(x < 66-(speed + 1)) x += speed;
            else if(x > 66+ speed +1) x -= speed;
        }
        else if(x > centerX && seat <=2) {
            x -= speed;	state = 14;
        }
        else if(x < centerX && seat >= 3) {
            x += speed;	state = 14;
        }
        else if(state != EXPLODING) {
            // An exploding unit is left unsnapped.
            y = centerY; x = centerX; state = WAITING;
        }
    }


    /**
     * queue[queueIndex] must not be null when this runs. Each accepted item adds 33, capped at
     * 100, so three from zero give 99 and a fourth gives 100; id 15 is accepted for any order and
     * ends it in SERVED without advancing.
     */
    public final void receiveItem(CardType item) {

        boolean accepted = false;
        if(queue[queueIndex].id == item.id) {
            accepted = true;
        }
        else if(item.id == 15) {
            accepted = true;
        }
        if(accepted) {
            satisfaction += 33;
            if(satisfaction >= 100) satisfaction = 100;
            decayTimer = decayInterval;
            stepTimer  += 30;
            if(item.id != 15) nextItem();
            else state = SERVED;
        }

        // Id 17 is handled apart from acceptance: it gives full satisfaction and pauses decay.
        if(item.id == 17) {
            satisfaction = 100;
            paused = true;
            decayTimer  = decayInterval;
            stepTimer   += 30;
        }
    }


    public final void nextItem() {

        queue[queueIndex] = null;
        queueIndex++;

        // The order ends at the array end or at the first null entry; an upcoming id 22 sets
        // stunTicks to 80, which stops decay and decayStat counting.
        if(queueIndex >= queue.length  || queue[queueIndex] == null) {
            state = SERVED;
        } else {
            if(queue[queueIndex].id == 22) stunTicks = 80;
        }
    }


    public final void reset(int kind, int satisfaction, int damage, int decayInterval, int decayReset) {

        state  = WAITING;
        this.kind = kind;
        this.satisfaction=satisfaction;
        this.damage = damage;

        // Both periods are stored 10 higher: 50 becomes 60.
        this.decayInterval = decayInterval + 10;
        this.decayReset = decayReset +10;

        stepTimer  = this.decayReset;
        // Seat 6 is not -1, so decay already treats the unit as seated.
        seat     = 6;
        queueIndex = 0;



        // kind must be 0..11 to index baseScores and orders.
        baseScore = baseScores[this.kind];

        // Copies the row's references, so nulling queue entries never alters orders.
        for(int i=0; i < queue.length; i++) queue[i] = orders[this.kind][i];

        paused    = false;
        stunTicks = 0;
        visible   = true;
        dead      = false;
        full = false;
    }


    public final void applyItem(CardType item) {
        // A null item counts as 1 damage; reaching 100 clamps it and adds 50 ticks before
        // decayStat starts lowering it.
        damage += (item == null? 1 : item.amount);
        stepTimer = decayReset;
        if (damage >= 100) {
            damage = 100;
            stepTimer += 50;
            full = true;
        }
    }


    public final void boost() {
        satisfaction++;
        decayTimer  = decayInterval;
        if(satisfaction >= 100) satisfaction = 100;
    }


    public final void decay() {
        // A paused or stunned unit keeps its timer; each expiry costs one point of satisfaction.
        if(!paused && stunTicks <= 0) decayTimer--;

        if(decayTimer <= 0) {
            decayTimer = decayInterval;
            if(satisfaction > 0) satisfaction--;

            // Only a seated, waiting unit within the screen height starts BOUNCING when
            // satisfaction reaches 0.
            if(satisfaction <= 0 && seat != -1 && state== WAITING && this.y <= 176) {
                state = BOUNCING;
                frame = 1;
            }
        }
    }


    public final void decayStat() {
        // Mirrors decay for damage, using decayReset and ignoring paused.
        if(stunTicks <= 0) stepTimer--;

        if(stepTimer <= 0) {
            stepTimer = decayReset;
            if(damage > 0) damage--;
        }
    }


    public final void tickAnimation() {
        // decayAnim starts at 0, so the first call advances the frame; after that, every
        // animPeriod = 2 calls do.
        decayAnim--;
        if(decayAnim <= 0) {
            decayAnim = animPeriod; advanceFrame();
        }
    }

    private void advanceFrame() {
        frame++;
        // Frames normally cycle 1..4. A crossing runs to 6, or to 3 for kinds 0 and 5 or when
        // canStay fails, and then turns into an explosion.
        if (frame > 4 && state != CROSSING) frame = 1;
        if (frame > 6 && state == CROSSING
            || (kind == 0 || kind == 5) && frame > 3 && state == CROSSING
            || !GameState.isSeated(this) && frame > 3 && state == CROSSING) {
            frame   = 1;
            state = EXPLODING;
        }
    }

    public final int getTypeId() {
        return typeId;
    }

}
