/*
 * Moves the player marker between six slots, two piles and the centre at up to 10 pixels per
 * update call. onKey maps a key to a target index (0..5 the slots, 8 the left pile, 6 the right
 * pile, 10 the centre), sets the exact target and, through computeAim, a waypoint beside it.
 * update then heads for the waypoint until atTarget is set, and for the target after that,
 * stopping when it lands on it. Slot layout must exist before onKey, and grip and reach, set
 * through setGrip and setReach, shift the target and waypoint. takeHeld and takePending hand the
 * carried items over and set nextAction.
 */
import javax.microedition.lcdui.Canvas;

final class Player {
    private static final int STOPPING = 1;
    private static final int RUNNING = 2;
    private static final int AT_COUNTER = 3;
    private static final int SHAKING = 5;

    /**
     * Equals the first row's centre in Slot.layoutSlots, which also starts at 32 with no shift;
     * each new Player rewrites it.
     */
    public static int homeY;

    // Позиция игрока
    public int posX, posY;

    // Время зарядки
    private final int chargeTime;

    public int state;
    public int animTick;
    public int targetSlot;
    private int targetX, targetY;
    private int aimX,aimY;
    public boolean atTarget;
    public int moveKind;
    private final int tickPeriod;
    private int tickTimer;
    
    public CardType heldItem;
    public CardType pendingItem;

    // Очередь действий
    public int nextAction;
    
    // Состояние действий
    public boolean busy;
    public boolean hasItem ;
    private int grip;
    public int reach;


    //========================================

    public Player() {

        chargeTime = 10;
        nextAction = 3;
        hasItem = false;

        homeY = 32 + (Slot.slotSize >>1);
        aimX = 66;
        aimY = homeY;
        state = STOPPING;
        animTick = 1;
        posX = 66;
        posY = homeY;
        moveKind = 1;
        tickPeriod = 1;
        tickTimer = tickPeriod;
        busy = false;
    }


    public final void onKey(int keyCode) {

        // A slot key while either item is set marks hasItem, even in AT_COUNTER state.
        if(GameState.isSlotKey(keyCode)) {
            if(heldItem != null|| pendingItem != null) hasItem = true;
        }

        if(state != AT_COUNTER) {
            switch(keyCode) {
                
                // Клавиши 1, 4, 7 — левые слоты; 3, 6, 9 — правые
                case Canvas.KEY_POUND: targetSlot = 6; if(posX > targetX) moveKind = 2; else moveKind = 1; break;
                case Canvas.KEY_STAR: targetSlot = 8; if(posX > targetX) moveKind = 2; else moveKind = 1; break;
                case Canvas.KEY_NUM1: targetSlot = 0; moveKind = 2; break;
                case Canvas.KEY_NUM2: targetSlot = 10; moveKind = 4; break;
                case Canvas.KEY_NUM3: targetSlot = 3; moveKind = 1; break;
                case Canvas.KEY_NUM4: targetSlot = 1; moveKind = 2; break;
                case Canvas.KEY_NUM6: targetSlot = 4; moveKind = 1; break;
                case Canvas.KEY_NUM7: targetSlot = 2;	moveKind = 2; break;
                case Canvas.KEY_NUM9: targetSlot = 5; moveKind = 1; break;

                default: break;
            }
            // Any key not listed above still sets RUNNING and reuses the previous targetSlot.
            state = RUNNING;
            if(targetSlot <= 5) {
                targetX = Slot.slotX[targetSlot];
                // Sits grip/4 plus one above the slot's bottom edge: slotY 52, slotSize 40 and
                // grip 8 give 52 + 20 - 2 - 1 = 69.
                targetY = Slot.slotY[targetSlot] + (Slot.slotSize >>1) - (grip >> 2) - 1;

            } else if(targetSlot == 8) {
                targetX = GameState.leftPanel.x;
                targetY = GameState.leftPanel.y - 1;

            } else if(targetSlot == 6) {
                targetX = GameState.rightPanel.x;
                targetY =  GameState.rightPanel.y - 1;

            } else if(targetSlot == 10) {//center
                targetX = 66;
                targetY = homeY;
            }
            // When the player is already on the target, aim and atTarget keep their old values.
            if(posX != targetX || posY != targetY) { computeAim(targetSlot); }
        }
    }

    /**
     * The waypoint sits half a slot width plus reach beside the target, to the right of slots 0..2
     * and to the left of 3..5. The left pile uses slot 2's row and the right pile uses slot 5's row.
     */
    private void computeAim(int slot) {
        atTarget = false;
       if(0 <= targetSlot && targetSlot <= 5) {
            // For example, slotWidth 30 and reach 6 put the waypoint 21 pixels right of a
            // left-column target and 21 pixels left of a right-column one.
            aimX = targetX + (targetSlot < 3 ? 1 : -1) * ((Slot.slotWidth >> 1) + reach);
            aimY = targetY + (Slot.slotSize >>2) + 1;

        }
        else if (slot == 8) {  aimX =  Slot.slotX[2] + ((Slot.slotWidth >> 1) + reach);

            aimY = Slot.slotY[2] + (Slot.slotSize >>2);

        } else if (targetSlot == 6) {aimX = Slot.slotX[5] - ((Slot.slotWidth >> 1) + reach);

            aimY =Slot.slotY[5] + (Slot.slotSize >>2);

        } else
       {aimX = 66;

            aimY = posY;
            }

        // If the player is already no farther from the target than the waypoint on both axes,
        // update goes straight for the target.
        atTarget = GameState.absoluteValue(posX - targetX) <= GameState.absoluteValue(aimX - targetX) && GameState.absoluteValue(posY - targetY) <= GameState.absoluteValue(aimY - targetY);
    }


    public final void update() {
        int targetX2 = aimX;
        int targetY2 = aimY;
        if(state == RUNNING) {


            if(atTarget)  {

                targetX2 = targetX;
                targetY2 = targetY;
            }
            // Each axis moves up to 10 pixels and is clamped so it never passes the goal; the
            // vertical and horizontal steps both happen in one call.
            if(targetY2 < posY) {
                posY -= 10; if(posY <= targetY2) posY = targetY2;
                moveKind = 4;
            }
            else if(targetY2 > posY) {
                // A downward step may be cut short to land just above a blocked slot.
                int blockerY = findBlocker();
                if (blockerY == -1) { posY += 10; }
                else {posY = blockerY ;    }

                if(posY >= targetY2) {
                    posY = targetY2;
                }
                moveKind = 3;
            }
            if(targetX2 < posX){ posX -= 10; if(posX <= targetX2) posX = targetX2; moveKind = 2; }
            else if(targetX2 > posX)  {  posX += 10; if(posX >= targetX2) posX = targetX2; moveKind = 1;  }
            // Keeps the player above the piles' y.
            if(posY > GameState.rightPanel.y) { posY = GameState.rightPanel.y - 1; }
            // Being within 5 pixels of the waypoint on both axes counts as reached, so a 10-pixel
            // step never has to hit it exactly.
            if(!atTarget) { atTarget = (GameState.absoluteValue(aimX - posX ) <= 5 && GameState.absoluteValue(posY - aimY) <= 5); }
            if(targetX == posX && targetY == posY ) {
                // On stopping, moveKind becomes 3 at the piles' top height or at y 66, and 4
                // otherwise.
                state = STOPPING; moveKind = (posY ==  (GameState.leftPanel.y - (grip>>2) - 1) || posY == 66 ? 3 : 4);
            }
        }
    }


    /**
     * Checks only slots whose index is not a multiple of 3, and among them only blocked ones below
     * the player whose width overlaps the player's reach band and whose top the next 10-pixel step
     * would pass. It returns one pixel above the first such slot's top, or -1.
     */
    private int findBlocker() {
        int aimY2 = -1;
        for(int i=0; i < GameState.slots.length; i++) {
            if(i % 3 != 0 && GameState.slots[i].blocked && posY < GameState.slots[i].y
                && (posX + (reach >> 1)) >= GameState.slots[i].x - (Slot.slotWidth >> 1)
                && (posX - (reach >> 1)) <= GameState.slots[i].x + (Slot.slotWidth >> 1)
                && (posY + 10) > GameState.slots[i].y - (Slot.slotSize >> 1)) {
                aimY2 = GameState.slots[i].y - (Slot.slotSize >> 1) - 1;
                break;
            }
        }

        return aimY2;
    }

    /**
     * Applies only when the player overlaps the slot's box. If the grip's bottom is within 10
     * pixels of the slot bottom it is aligned to that bottom; otherwise the player goes just above
     * the slot top. With slot.y 96, slotSize 40, grip 8 and posY 110, 113 > 106, so posY becomes
     * 114.
     */
    public final void snapToSlot(Slot slot) {//==========================================


        {
            if ((posX + (reach >> 1)) >= (slot.x - (Slot.slotWidth >> 1)) && (posX - (reach >> 1)) <= (slot.x + (Slot.slotWidth >> 1)) && posY >= (slot.y - (Slot.slotSize >> 1))
                    && (posY + (grip >> 2)) <= (slot.y + (Slot.slotSize >> 1)))
            {
                if ((posY + (grip >> 2)) + 1 > (slot.y + (Slot.slotSize >> 1)) - 10) posY = (slot.y + (Slot.slotSize >> 1)) - (grip >> 2);
                else//above
                {
                    posY = slot.y - (Slot.slotSize >> 1) - 1;
                }
            }
        }
    }

    /**
     * With tickPeriod 1 the counter moves every call, two steps at once for vertical runs or
     * shaking; past 10 it wraps to 1, so a shake from 1 runs 3, 5, 7, 9, 11 and then ends in
     * STOPPING.
     */
    public final void tickAnimation() {//===========================================
        tickTimer--;
        if(tickTimer <= 0) {
            tickTimer = tickPeriod;
            animTick++;
            if((state == RUNNING && (moveKind == 4 || moveKind == 3))||state == SHAKING){
                animTick++;

            }
            if(animTick > 10) {
                animTick = 1; if(state == SHAKING) state = STOPPING;
            }
        }
    }

    /**
     * Returns null when nothing is pending; takeHeld below works the same way on heldItem but sets
     * nextAction 4.
     */
    public final CardType takePending()
    {
        hasItem = false;
        CardType r =  pendingItem;
        pendingItem = null;
        nextAction = 3;
        return r;
    }
    public final CardType takeHeld()
    {
        hasItem = false;
        CardType r =  heldItem;
        heldItem = null;
        nextAction = 4;
        return r;
    }
    public void setGrip(int i) {
        grip=i;
    }

    public void setReach(int i) {
        reach = i;
    }
    public int getReach()   {
        return reach;
    }
}
