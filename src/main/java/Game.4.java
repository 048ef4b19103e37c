import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class Game extends GameCanvas
{
     public Display display;
     static int frameCount;
     private static int actionCounter;
     static int lastKey = -1;
     private static Vector cachedItems;
     private Vector backupItems;
     private boolean paused;
     boolean dirty = false;
     GameState state2;
     int columnCount2 = 1, mode2 = 1;
     private int pendingCost = 0;
     private int[] history = new int[20];
     int offsetX2;
     int offsetY3;
     int cursorIndex;
     int columnDelta;
     private int focusIndex;
     int animDelay2;
     /**
      * Index 0 selects the result screen type. Indexes 1 and 2 are set when 1087 is entered.
      */
     int[] counters = new int[3];
     private Sprite backButton;
     private Sprite centerSprite;
     /**
      * Entry 0 is used as a row index into state2.slots.
      */
     public static int[] activeSlots = new int[5];
     public static int cursor;
     private boolean dirty2;
     boolean busy;
     private int cursorCol;
     private int cursorRow2;
     private int[] cellValues;
     private int[] cellFlags = null;
     private String message = null;
     private Sprite activeButton;
     private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712},
             {-16777216, -16711936}, {-16777216, -49088}};
     private static int[][] colorPairs2 = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
     private String[] columnLabels;
     private int[] itemCounts;
     int itemCount;
     int columnCount,pageStart;
     private static int state;
     /**
      * Return target for the notice (1060) and result (1087) screens, and for 1076 after the wait.
      */
     private static int nextState;
     static int mode;
    /**
     * Pending redirect target, read and cleared when 1001 is entered.
     */
    int missCount;
     private  boolean lockInput;
    private int bonusValue;
    private int lastX;
    private int lastY;
    int delayFrames;
    private int difficulty2;
    public static int  currentIndex;
    private int cellX = -1;
    private int cellY = -1;
    private int offsetX;
    private int offsetY;
    private int centerX;
    private int centerY;
    private int cols;
    private static int minLevel,maxLevel;
    /**
     * Each entry holds the primary, secondary and tertiary requirements, then a count limit.
     */
    private static short[][] buildingCosts;
    /**
     * Indexed by tier, which is buildingTable column 3 minus 7.
     */
    private static int[] intTableA;
    /**
     * Columns as read here: 0 is a levelTable index, 2 is a buildingCosts index or -1, and 3 is
     * the price. Column 3 minus 7 is also used as a tier.
     */
    static int[][] buildingTable;
    /**
     * Parallel to buildingTable rows and compared against minLevel and maxLevel.
     */
    private static short[] minLevels,maxLevels;

     // Switches to the given menu state and sets up what it shows.
     final void enterState(int newState) {
    	// Assigned before the switch so cases can store it in nextState to come back here. A
    	// nested enterState call replaces it.
    	state = newState;
        lockInput = false;
        switch(state)
        {
            case 1001:
            	  lastKey = -1;

                  // A nonzero missCount is a pending redirect, consumed the next time this state
                  // is entered. Values of 1000 or more are menu states for enterState; smaller
                  // ones go to changeState. It is cleared only after the redirect call returns.
                  if (this.missCount != 0)
                  {
                      if (this.missCount >= 1000)
                      {
                          enterState(this.missCount);
                      }
                      else
                      {
                          if (this.missCount == 524)
                          {
                              // State 524 is the only redirect that sets actionCounter first.
                              actionCounter = 1001;
                          }
                          changeState(this.missCount);
                      }
                      this.missCount = 0;
                  }
                  else
                  {
                      // Clears scroll and selection so the menu opens at the top.
                      this.difficulty2 = 0;
                      this.offsetX2 = 0;
                      this.cursorIndex = 0;
                      this.columnDelta = 0;
                      this.focusIndex = 0;
                      this.offsetY3 = 0;
                      // A pending event takes priority over the normal menu. It is moved from
                      // pending to active and shown through 1065.
                      if (this.state2.eventPending)
                      {
                          enterState(1065);
                          this.state2.eventActive = true;
                          this.state2.eventPending = false;
                          scrollBy(this.cols + 1, 0);
                      }
                      else
                      {
                          this.busy = false;
                          // Notices are checked both before and after registering the visit, since
                          // registering may raise one. nextState brings the flow back here once
                          // the notice is handled.
                          if (this.state2.hasNotice())
                          {
                              nextState = 1001;
                              enterState(1060);
                          }
                          else
                          {
                              this.state2.registerVisit(17);
                              if (this.state2.hasNotice())
                              {
                                  nextState = 1001;
                                  enterState(1060);
                              }
                              else
                              {
                                  if (this.activeButton != null)
                                  {
                                      this.activeButton = null;
                                  }
                                  resetList();
                                  ((GameCanvas) this).switchScreen(1, 8);
                                  // In demo mode, from progress 2 onwards, the menu is left for
                                  // state 80.
                                  if (demoMode && this.state2.progress >= 2)
                                  {
                                      changeState(80);
                                  }
                              }
                          }
                      }
                  }
                  break;
            case 1002:
                {
                	int levelIndex=Game.buildingTable[currentIndex][0];
                    // The high nibble of kind selects the building group (16, 32, 48, 64, 80, 96).
                    // Kinds 20, 81 and 82 are then told apart by the full value.
                    int kind = levelTable[levelIndex][2];
                    if (this.state2.eventActive)
                    {
                        // During an event, only group 16 buildings that are either kind 20 or
                        // owned lead to the event offer; all others get the refusal screen.
                        if (((kind & 0xF0) == 16) && ((kind == 20) || (this.state2.isOwned(currentIndex) )))
                        {
                            enterState(1066);
                        }
                        else
                        {
                            enterState(1067);
                        }
                    }
                    else
                    {
                        // Centres the building half a screen right of a point one fifth of the
                        // screen from the left edge. For example, a width of 240 gives slotW 48.
                        int slotW = screenWidth / 5;
                        int x = xOf(currentIndex) + (levelTable[levelIndex][0] >> 1) - slotW + (screenWidth >> 1);
                        int y = yOf(currentIndex) + (levelTable[levelIndex][1] >> 1);
                        this.centerX = slotW;
                        this.centerY = screenHeight >> 1;
                        this.centerView(x, y);
                        this.setTitle((String) null, 1, 3, 0, 1001);
                        switch(kind & 0xF0)
                        {
                            case 48:
                                {
                                    mode = 5;
                                    int buttonX = 512;
                                    if (buildingTable[currentIndex][2] > -1)
                                    {
                                        // Whichever item is built first gets 516 and the other
                                        // gets 512. So when the target is reachable, the 1026 item
                                        // takes 516 and the next item keeps 512.
                                        if (isTargetReachable())
                                        {
                                            this.addLocalizedItem(516, 210, 1026);
                                            this.setItemValue(30);
                                        }
                                        else
                                        {
                                            this.addLocalizedItem(512, 210, 1026);
                                            this.setItemValue(30);
                                            buttonX = 516;
                                        }
                                    }
                                    this.addLocalizedItem(buttonX, 211, 1071);
                                    this.setItemValue(360);
                                    break;
                                }
                            case 32:
                                this.addLocalizedItem(512, 209, 515);
                                this.setItemValue(30);
                                break;
                            case 16:
                                if (kind != 20)
                                {
                                    boolean flag = this.state2.isOwned(currentIndex) ;
                                    this.addLocalizedItem(currentIndex == 0 ? 516 : 512, (flag ? 208 : 207), 1019);
                                    this.setItemValue(120);
                                    this.addLocalizedItem(flag ? 512 : 516, 161, 1010);
                                    this.setItemValue(180);
                                }
                                break;
                            case 64:
                                {
                                    int buttonX = 512;
                                    if (buildingTable[currentIndex][2] > -1)
                                    {
                                        if (isTargetReachable())
                                        {
                                            this.addLocalizedItem(516, 212, 1026);
                                            this.setItemValue(30);
                                        }
                                        else
                                        {
                                            this.addLocalizedItem(512, 212, 1026);
                                            this.setItemValue(30);
                                            buttonX = 516;
                                        }
                                    }
                                    this.addLocalizedItem(buttonX, 213, 1037);
                                    this.setItemValue(90);
                                    break;
                                }
                            case 80:
                                {
                                    int buttonX = 512;
                                    if (buildingTable[currentIndex][2] > -1)
                                    {
                                        if (isTargetReachable())
                                        {
                                            this.addLocalizedItem(516, 212, 1026);
                                            this.setItemValue(30);
                                        }
                                        else
                                        {
                                            this.addLocalizedItem(512, 212, 1026);
                                            this.setItemValue(30);
                                            buttonX = 516;
                                        }
                                    }
                                    if (kind == 81)
                                    {
                                        this.addLocalizedItem(buttonX, 214, 1047);
                                        this.setItemValue(240);
                                    }
                                    else if (kind == 82)
                                    {
                                        this.addLocalizedItem(buttonX, this.state2.getActiveBuilding() == currentIndex ? 215 : 68, 1041);
                                        this.setItemValue(90);
                                    }
                                    break;
                                }
                            case 96:
                                this.addLocalizedItem(0 >= this.state2.debt ? 516 : 512, 216, 1031);
                                this.setItemValue(30);
                                break;
                        }
                        this.addLocalizedItem(this.state2.purchaseEnabled ? 512 : 516, 217, 1011);
                        this.setItemValue(60);
                        this.addLocalizedItem(this.state2.serviceEnabled ? 512 : 516, 218, 1014);
                        this.setItemValue(120);
                        this.layoutPages();
                        // Starts at the last item so that moveSelection(1) begins from there.
                        // bonusValue and difficulty2 then read the counts at the index it leaves.
                        this.columnCount = this.itemCount - 1;
                        this.moveSelection(1);
                        bonusValue = itemCounts[this.columnCount];
                        this.difficulty2 = scaleToDegrees(this.delayFrames + this.lastY, itemCounts[columnCount]);
                    }
                    break;
                }
            case 1003:
                resetList();
                loadSprite(136);
                ((GameCanvas) this).switchScreen(1, 9);
                loadSprite(145);
                // Converts the view offset into a grid cell in units of 85, then divides by 4. For
                // example, cellX 5 and an offset of 170 give (5 + 2) >> 2 = 1. Only a negative
                // cellX and rows above 2 are clamped.
                this.cursorCol = (this.cellX + (this.centerX - this.offsetX) / 85) >> 2;
                if (this.cellX < 0)
                {
                    this.cursorCol = 0;
                }
                this.cursorRow2 = (this.cellY + (this.centerY - this.offsetY) / 85) >> 2;
                if (this.cursorRow2 > 2)
                {
                    this.cursorRow2 = 2;
                }
                break;
            case 1026:
                {

                    endTurn();

                    // endTurn may set dirty2. In that case the result screen is shown first, with
                    // nextState set to this state so the action is entered again afterwards.
                    if (dirty2)
                    {
                        nextState = state;
                        counters[0] = 7;
                        enterState(1087);

                    }
                    else
                    {
                        state2.registerAction(13);
                        int costIndex;
                        if ((costIndex = buildingTable[currentIndex][2]) > -1)
                        {
                        	 String missing;
                            short[] cost = buildingCosts[costIndex];
                             missing = "";
                            // Shortfalls are listed as primary, tertiary, then secondary, which is
                            // not the order of the cost array.
                            if (cost[0] > state2.getPrimaryStat())
                            {
                                missing = (missing + "\n") + (cost[0] - state2.getPrimaryStat()) + GameCanvas.getText(249);
                            }
                            if (cost[2] > state2.getTertiaryStat())
                            {
                                missing = (missing + "\n") + (cost[2] - state2.getTertiaryStat()) + GameCanvas.getText(250);
                            }
                            if (cost[1] > state2.getSecondaryStat())
                            {
                                missing = (missing + "\n") + (cost[1] - state2.getSecondaryStat()) + GameCanvas.getText(251);
                            }
                            int levelIndex=Game.buildingTable[currentIndex][0];
                            int kind;
                            if ((kind=levelTable[levelIndex][2] & 0xF0) == 48)
                            {
                            	// Buildings in the 48 group must have column 3 of at least 7 to
                            	// index intTableA. For example, a value of 9 gives tier 2.
                            	int tier= buildingTable[currentIndex][3] - 7;

                            	int tier_cost = intTableA[tier];
                                if (state2.money < tier_cost)
                                {
                                    missing = missing + GameCanvas.getText(257) + formatNumber(tier_cost, 0);
                                }
                            }
                            // An empty string means no shortfall. Every shortfall appended above
                            // adds at least a number and a label, so shorter strings are treated
                            // the same as empty.
                            if (missing.length() < 3)
                            {
                                enterState(1027);
                            }
                            else
                            {
                                String text = GameCanvas.getText(248) + missing;
                                setTitle((String) null, 17, 0, 1027, 0);
                                
                                int lines = 2;
                                if ((kind & 0xF0 ) == 48)
                                {
                                    lines = 5;
                                }
                                showText(text, lines);
                            }
                        }
                    }
                    break;
                }
            case 1027:
                {
                	 int costIndex;
                    if ((costIndex = buildingTable[currentIndex][2]) > -1)
                    {
                        short[] cost = buildingCosts[costIndex];
                        int tier = buildingTable[currentIndex][3] - 7;
                        String msg = null;
                        int sold = 0;
                        short maxCount;
                        if ((maxCount = cost[3]) > 0)
                        {
                            for (int i = 0; i < 5; i++)
                            {
                                if (state2.slots[i][1] > tier)
                                {
                                    sold++;
                                }
                            }
                            int remaining;
                            if ((remaining = maxCount - sold) > 0)
                            {
                                String head = GameCanvas.getText(252) + remaining;
                                // This locale uses a per-tier text instead of a tier number. The
                                // other locales pick singular or plural text from the remaining
                                // count.
                                if ((locales[localeIndex]).compareTo("de-DE") == 0)
                                {
                                    msg = head + ' ' + GameCanvas.getText(tier + 450) + GameCanvas.getText(255);
                                }
                                else if (remaining > 1)
                                {
                                    msg = (head + GameCanvas.getText(253)) + (tier + 1) + GameCanvas.getText(255);
                                }
                                else
                                {
                                    msg = (head + GameCanvas.getText(254)) + (tier + 1) + GameCanvas.getText(256);
                                }
                            }
                        }
                        // No limit entry, or no remaining count, leads straight back to the
                        // building screen. When costIndex is -1, no screen is set up in this case.
                        if (msg == null)
                        {
                            enterState(1001);
                        }
                        else
                        {
                            setTitle((String) null, 17, 0, 1001, 0);
                            String text = msg;
                            
                             int lines = 2;
                            
                             int levelIndex;
                             
                             if ((levelTable[levelIndex=Game.buildingTable[currentIndex][0]][2] & 0xF0) == 48)
                             {
                                 lines = 5;
                             }
                             showText(text, lines);
                             

                        }
                    }
                    break;
                }
          case 1031:
              {
            	  state2.registerVisit(16);
                  lastKey = -1;

                  if (state2.hasNotice())
                  {
                	  nextState = 1031;
                      enterState(1060);
                  }
                  else
                  {
                      // Payment is offered only when money covers the whole debt.
                      if (state2.money >= state2.debt)
                      {
                          this.setTitle((String)null, 1, 3, 0, 1002);
                          this.showTextNoLayout(GameCanvas.getText(258) + formatNumber(state2.debt, 0), 4);

                          addLocalizedItem(512, 18, 1032);
                          addLocalizedItem(512, 19,  1001);
                          this.layoutPages();

                      }
                      else
                      {
                          this.setTitle((String)null, 0, 3, 0, 1002);
                          this.showText(GameCanvas.getText(219), 4);
                      }
                  }


                break;}
          case 1032:


              // The debt is paid before endTurn, so the end of turn sees the reduced debt.
              this.state2.payDebt();
              this.endTurn();
              if (this.dirty2)
              {
                  nextState = 1001;
                  this.counters[0] = 7;
                  this.enterState(1087);
              }
              else
              {
                  this.enterState(1001);
              }
              break;
            case 1037:
                this.state2.registerVisit(5);
                this.lastKey = -1;
                if (this.state2.hasNotice())
                {
                    nextState = 1037;
                    enterState(1060);
                }
                else if (!this.checkScheduleWindow())
                {
                    this.startStage(1, 1, 514);
                }
                break;

            case 1010:

                this.state2.registerVisit(1);
                this.lastKey = -1;
                if (this.state2.hasNotice())
                {
                    nextState = 1010;
                    enterState(1060);
                }
                else
                {
                    this.startStage(0, 1, 510);
                }
                break;
            case 1011:
                this.state2.registerVisit(3);
                this.lastKey = -1;
                if (this.state2.hasNotice())
                {
                    nextState = 1011;
                    enterState(1060);
                }
                else if (this.state2.money <= 0)
                {
                    this.setTitle((String) null, 0, 3, 0, 1002);
                    this.showText(GameCanvas.getText(219), -1);
                }
                else
                {
                    this.setTitle((String) null, 1, 3, 0, 1002);
                    this.showTextNoLayout(GameCanvas.getText(220), -1);
                    this.addLocalizedItem(512, 18, 511);
                    this.addLocalizedItem(512, 19, 1002);
                    this.layoutPages();
                }
                break;
            case 1014:
                this.state2.registerVisit(2);
                this.lastKey = -1;
                if (this.state2.hasNotice())
                {
                    nextState = 1014;
                    enterState(1060);
                }
                else
                {
                    this.pendingCost = 0;
                    mode = 1;
                    this.startStage(1, 1, 513);
                }
                break;
            case 1019:
                if (this.state2.isOwned(currentIndex))
                {
                    // Building 0 is never offered for sale. When it is owned, no screen is set up
                    // here.
                    if (currentIndex != 0)
                    {
                        // selling returns half of the price
                        int price = buildingTable[currentIndex][3] >> 1;
                        this.setTitle((String)null, 1, 3, 0, 1002);
                        this.showTextNoLayout(GameCanvas.getText(221) + formatNumber(price, 0) + GameCanvas.getText(222), -1);
                        this.addLocalizedItem(512, 18, 1020);
                        this.addLocalizedItem(512, 19, 1002);
                        this.layoutPages();
                    }
                }
                else
                {
                    int price = buildingTable[currentIndex][3];
                    if (this.state2.money < price)
                    {
                        this.setTitle((String)null, 0, 3, 0, 1002);
                        this.showText(GameCanvas.getText(225) + formatNumber(price, 0) + GameCanvas.getText(226), 2);
                    }
                    else
                    {
                        this.setTitle((String)null, 1, 3, 0, 1002);
                        this.showTextNoLayout(GameCanvas.getText(223) + formatNumber(price, 0) + GameCanvas.getText(224), -1);
                        this.addLocalizedItem(512, 18, 1020);
                        this.addLocalizedItem(512, 19, 1002);
                        this.layoutPages();
                    }
                }
                break;
            case 1020:
                this.endTurn();
                if (this.dirty2)
                {
                    nextState = state;
                    this.counters[0] = 7;
                    this.enterState(1087);
                }
                else
                {
                    // The trade happens only when endTurn left dirty2 unset. Otherwise 1087
                    // returns here through nextState.
                    this.state2.tradeProperty(currentIndex);
                    this.enterState(1001);
                }
                break;
            case 1041:
                this.state2.registerVisit(6);
                this.lastKey = -1;
                if (this.state2.hasNotice())
                {
                    nextState = 1041;
                    enterState(1060);
                }
                else if (!this.checkScheduleWindow())
                {
                    this.endTurn();
                    if (this.dirty2)
                    {
                        nextState = state;
                        this.counters[0] = 7;
                        this.enterState(1087);
                    }
                    else if (this.state2.questActive)
                    {
                        // questResult of 0 means no result yet. A negative value ends the quest; a
                        // positive one is shown as a count and offers 1055 or 1056.
                        if (this.state2.questBuilding != currentIndex)
                        {
                            this.setTitle((String)null, 17, 0, 1001, 0);
                            this.showText(GameCanvas.getText(236), 1);
                        }
                        else if (this.state2.questResult == 0)
                        {
                            this.setTitle((String)null, 17, 0, 1001, 0);
                            this.showText(GameCanvas.getText(237), 1);
                        }
                        else if (this.state2.questResult < 0)
                        {
                            this.state2.questActive = false;
                            this.state2.questBuilding = -1;
                            this.state2.registerAction(6);
                            this.state2.status = 3;
                            this.setTitle((String)null, 17, 0, 1001, 0);
                            // The text is chosen from questResult before it is reset to 0 below.
                            String text = GameCanvas.getText(this.state2.questResult == -1 ? 234 : 235);
                            this.showText(text, 1);
                            this.state2.questResult = 0;
                        }
                        else
                        {
                            this.state2.questActive = false;
                            this.setTitle((String)null, 1, 0, 0, 0);
                            this.showTextNoLayout(((GameCanvas.getText(238) + this.state2.questResult) + GameCanvas.getText(this.state2.questResult > 1 ? 239 : 240)), 1);
                            this.addLocalizedItem(512, 18, 1055);
                            this.addLocalizedItem(512, 19, 1056);
                            this.layoutPages();
                        }
                    }
                    else if (this.state2.getActiveBuilding() == currentIndex)
                    {
                        // Any slot with a positive column 3 allows the 1044 step.
                        int found = 0;
                        for (int j = 0; j < 5; j++)
                        {
                            if (this.state2.slots[j][3] > 0)
                            {
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0)
                        {
                            this.enterState(1044);
                        }
                        else
                        {
                            this.setTitle((String)null, 17, 0, 1001, 0);
                            this.showText(GameCanvas.getText(241), 1);
                        }
                    }
                    else if (this.state2.getActiveBuilding() == -1)
                    {
                        // Any slot with a positive column 2 allows the 1042 offer.
                        int found = 0;
                        for (int j = 0; j < 5; j++)
                        {
                            if (this.state2.slots[j][2] > 0)
                            {
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0)
                        {

                            this.setTitle((String)null, 6, 0, 1042, 0);
                            this.showText(GameCanvas.getText(242), 1);
                        }
                        else
                        {
                            this.setTitle((String)null, 17, 0, 1001, 0);
                            this.showText(GameCanvas.getText(243), 1);
                        }
                    }
                    else
                    {
                        this.setTitle((String)null, 17, 0, 1001, 0);
                        this.showText(GameCanvas.getText(236), 1);
                    }
                }
                break;
            case 1042:
                this.startStage(2, 1, 1043);
                break;
            case 1043:
                {
                    this.state2.registerAction(6);
                    int slot = activeSlots[0];
                   int  msgKey;
                    // Needs at least tier + 1 in column 2 of the chosen slot, where tier is column
                    // 3 minus 7. For example, a value of 9 needs 3. On success that column is
                    // zeroed.
                    if (this.state2.slots[slot][2] >= buildingTable[currentIndex][3] - 7 + 1)
                    {
                        msgKey = 245;
                        this.state2.status = 1;
                        this.state2.questActive = true;
                        this.state2.questBuilding = currentIndex;
                        this.state2.questResult = 0;
                        this.state2.slots[slot][2] = 0;
                    }
                    else
                    {
                        msgKey = 244;
                        this.state2.status = 0;
                    }
                    this.setTitle((String)null, 17, 0, 1001, 0);
                    this.showText(GameCanvas.getText(msgKey), 1);
                    break;
                }
            case 1044:
                this.setTitle((String)null, 6, 0, 1045, 0);
                this.showText(GameCanvas.getText(247), 1);
                break;
            case 1045:
                this.startStage(3, 1, 1046);
                break;
            case 1046:
                this.state2.completeTask();
                this.counters[0] = 1;
                enterState(1087);
                break;
            case 1047:
                {
                    this.state2.registerVisit(10);
                    this.lastKey = -1;
                    if (this.state2.hasNotice())
                    {
                        nextState = 1047;
                        enterState(1060);
                    }
                    else if (!this.checkScheduleWindow())
                    {
                        this.setTitle((String)null, 1, 3, 0, 1002);
                        this.showTextNoLayout(GameCanvas.getText(227), 3);
                        this.addLocalizedItem(512, 228, 1050);
                        this.addLocalizedItem(this.state2.getActiveBuilding() > 0 ? 512 : 516, 229, 1049);
                        this.layoutPages();
                        this.columnCount = -1;
                        this.moveSelection(1);
                    }
                    break;
                }
            case 1049:
                {
                	 int cost;
                    // 2000 per tier step. For example, column 3 of 8 gives tier 1 and a cost of
                    // 4000. Compare 1050, which uses 1000 per step.
                    if ((cost = 2000 * (buildingTable[currentIndex][3] - 7 + 1)) > this.state2.money)
                    {
                        this.setTitle((String)null, 0, 3, 0, 1002);
                        this.showText(GameCanvas.getText(219), 3);
                    }
                    else
                    {
                        String msg = GameCanvas.getText(232) + formatNumber(cost, 0) + GameCanvas.getText(233);
                        this.setTitle((String)null, 1, 3, 0, 1002);
                        this.showTextNoLayout(msg, 3);
                        this.addLocalizedItem(512, 18,1051);
                        this.addLocalizedItem(512, 19, 1002);
                        this.layoutPages();
                    }
                    break;
                }
            case 1050:
                {
                    int cost;
                    if ((cost = 1000 * (buildingTable[currentIndex][3] - 7 + 1)) > this.state2.money)
                    {
                        this.setTitle((String)null, 17, 0, 1001, 0);
                        this.showText(GameCanvas.getText(219), 3);
                    }
                    else
                    {
                    	String msg = GameCanvas.getText(230) + formatNumber(cost, 0) + GameCanvas.getText(231);
                        this.setTitle((String)null, 1, 3, 0, 1002);
                        this.showTextNoLayout(msg, 3);
                        this.addLocalizedItem(512, 18,1052);
                        this.addLocalizedItem(512, 19, 1002);
                        this.layoutPages();
                    }
                    break;
                }
            case 1051:
                this.startStage(1, 1, 1053);
                break;
            case 1052:
                this.startStage(1, 1, 1054);
                break;
            case 1053:
            case 1054:
                this.endTurn();
                if (this.dirty2)
                {
                    nextState = state;
                    this.counters[0] = 7;
                    this.enterState(1087);
                }
                else
                {
                	int amount;
                    amount = buildingTable[currentIndex][3];
                    // 1053 and 1054 share this code, and only the state decides which option is
                    // applied and which result is shown.
                    if (state == 1054)
                    {
                        this.state2.applyCheapOption(activeSlots[0], amount);
                        this.counters[0] = 3;
                    }
                    else
                    {
                        this.state2.applyExpensiveOption(activeSlots[0], amount);
                        this.counters[0] = 4;
                    }
                    
                    this.enterState(1087);
                }
                break;
            case 1055:
                this.state2.registerAction(6);
                this.state2.status = 5;
                this.counters[0] = 2;
                this.setTitle((String)null, 17, 0, 1087, 0);
                this.showText(GameCanvas.getText(246), 1);
                break;
            case 1056:
                this.state2.registerAction(6);
                this.state2.status = 4;
                this.state2.questBuilding = -1;
                enterState(1001);
                break;
            case 1060:
                // Type 6 notices skip the text and go to 1085 with a delay of 60.
                if (this.state2.noticeType == 6)
                {
                    this.animDelay2 = 60;
                    enterState(1085);
                }
                else
                {
                    // Only type 4 notices route through 1061, where they are acknowledged. The
                    // others return straight to nextState.
                    if (this.state2.noticeType == 4)
                    {
                    	this.setTitle((String)null, 4, 5, nextState, 1061);
                    }
                    else
                    {
                    	this.setTitle((String)null, 6, 0, nextState, 0);
                    }
                    this.showText(this.state2.getNoticeText(), -1);
                }
                break;
            case 1061:
                this.state2.acknowledgeNotice();
                this.enterState(nextState);
                break;
            case 1065:
                this.setTitle((String)null, 17, 0, 1001, 0);
                String msgs = GameCanvas.getText(259);
                this.showText(msgs, -1);
                break;
            case 1066:
                {
                	 String msg = GameCanvas.getText(261);
                    if (levelTable[buildingTable[currentIndex][0]][2] == 20)
                    {
                    	int otameshi;
                        // Price in column 3 times the multiplier. If it cannot be paid, the break
                        // below leaves without offering the confirm item for 1068.
                        int cost = (otameshi=Game.buildingTable[currentIndex][3]) * this.state2.getMultiplier();
                       
                       
                        if (this.state2.money < cost)
                        {
                            this.setTitle((String)null, 0, 3, 0, 1001);
                            this.showText(GameCanvas.getText(262), 4);
                            break;
                        }
                        msg = ((msg + GameCanvas.getText(263)) + formatNumber(cost, 0)) + GameCanvas.getText(264);
                    }
                    this.setTitle((String)null, 1, 3, 0, 1001);
                    this.showTextNoLayout(msg, -1);
                    this.addLocalizedItem(512, 18,1068);
                    this.addLocalizedItem(512, 19, 1001);
                    this.layoutPages();
                    break;
                }
            case 1067:
                this.setTitle((String)null, 17, 0, 1001, 0);
                this.showText(GameCanvas.getText(260), 4);
                break;
            case 1068:
                {
                    if (levelTable[buildingTable[currentIndex][0]][2] == 20)
                    {
                        // Must deduct the same amount that 1066 checked and showed: the price in
                        // column 3 times the multiplier.
                        this.state2.addMoney(-buildingTable[currentIndex][3] * this.state2.getMultiplier());
                    }
                    String msg = null;
                    this.state2.runEvent();
                    if (state2.phase > 3)
                    {
                        // The total is sampled before advancePhase so the gain can be reported in
                        // the message.
                        int before = this.state2.total;
                        this.state2.advancePhase();
                        for (int i = 0; i < buildingTable.length; i++)
                        {
                            // Picks the first building with column 0 equal to 4 whose level range
                            // overlaps minLevel..maxLevel, using strict bounds on both sides. If
                            // none matches, currentIndex keeps its old value.
                            if (buildingTable[i][0] == 4 && minLevels[i] < maxLevel && maxLevels[i] > minLevel)
                            {
                                currentIndex = i;
                                break;
                            }
                        }
                        int gained = this.state2.total - before;
                        msg = ((GameCanvas.getText(267) + gained) + (gained > 1 ? GameCanvas.getText(268) : GameCanvas.getText(269)));
                       
                    }
                    else if (this.state2.debt > 0)
                    {
                       
                        msg = (GameCanvas.getText(265) + formatNumber(this.state2.debt, 0)) + GameCanvas.getText(266);
                    }
                    // eventActive is raised only for the duration of updateFocus and then lowered
                    // again.
                    this.state2.eventActive = true;
                    this.updateFocus();
                    this.dirty2 = false;
                    this.state2.eventActive = false;
                    this.counters[0] = 6;
                    if (msg != null)
                    {
                        this.setTitle((String)null, 17, 0, 1087, 0);
                        this.showText(msg, 4);
                    }
                    else
                    {
                        this.enterState(1087);
                    }
                    break;
                }
            case 1071:
                {
                    // Every service state follows the same pattern: register the visit, clear
                    // lastKey, and detour to 1060 with nextState set to itself. Re-entry registers
                    // the visit again.
                    this.state2.registerVisit(4);
                    this.lastKey = -1;
                    if (this.state2.hasNotice())
                    {
                        nextState = 1071;
                        enterState(1060);
                    }
                    else
                    {
                        // checkScheduleWindow returning true means that call has taken over, so
                        // nothing more is set up here.
                        if (!this.checkScheduleWindow())
                        {
                        	 int tier= buildingTable[currentIndex][3] - 7;
                            pendingCost = intTableA[tier];
                            // This stage is free only at the bonus building once records[0] has
                            // reached 6.
                            if (this.state2.bonusBuilding == currentIndex && this.state2.records[0] >= 6)
                            {
                                this.pendingCost = 0;
                            }
                            this.startStage(1, tier + 1, 513);
                        }
                        
                    }
                    break;
                }
            case 1075:
                {
                    int levelIndex = buildingTable[currentIndex][0];
                    int required = levelTable[levelIndex][3];
                    int elapsed;
                    // The hour reached once lastX extra minutes are added. For example, hour 8,
                    // minute 50 and lastX 20 give 8 + 70 / 60 = 9.
                    if (((elapsed = ((this.state2.minute + this.lastX) / 60) + this.state2.hour) < required))
                    {
                        this.setTitle((String)null, 1, 3, 0, 1001);
                        this.showTextNoLayout((GameCanvas.getText(270) + required) + GameCanvas.getText(271), -1);
                        this.addLocalizedItem(512, 18,1076);
                        this.addLocalizedItem(512, 19, 1001);
                        this.layoutPages();
                    }
                    else
                    {
                        // Closing hours of 24 or more are shown as 00. Hours are printed without
                        // zero padding.
                        int endHour = levelTable[levelIndex][4];

                        this.setTitle((String)null, 17, 0, 1001, 0);
                        String text = ((GameCanvas.getText(272) + required) + ":00-") + (endHour < 24 ? ("" + endHour) : "00") + ":00";
                        this.showText(text, -1);
                    }
                    break;
                }
            case 1076:
                {
                    int levelIndex = buildingTable[currentIndex][0];
                    int required = levelTable[levelIndex][3];
                    // minutes left until the opening hour
                    int minutes = ((60 - this.state2.minute) + 60 * ((required - this.state2.hour) - 1)) - this.lastX;
                    this.delayFrames += this.lastY;
                    this.delayFrames += scaleToDegrees(this.delayFrames, minutes);
                    this.state2.advanceTime(minutes + this.lastX);
                    this.lastX = 0;
                    this.lastY = 0;
                    
                    this.updateFocus();
                    // Targets below 1000 are not menu states, so they go through changeState as in
                    // the missCount redirect.
                    if (nextState == 515)
                    {
                        this.changeState(515);
                    }
                    else
                    {
                        this.enterState(nextState);
                    }


                    break;
                }
            case 1080:
                
                
                this.setTitle((String)null, 17, 0, 1085, 0);
                String text = (GameCanvas.getText(273) + formatNumber(this.state2.debt, 0)) + GameCanvas.getText(274);
                this.showText(text, -1);
                break;
            case 1083:
                {
                	 int wait = this.state2.status;
                     int key;
                    // Status is bucketed in steps of 20, from text 379 for values below 20 down to
                    // 375 for 80 and above. For example, 45 selects 377.
                    if (wait < 20)
                    {
                        key = 379;
                    }
                    else if (wait < 40)
                    {
                        key = 378;
                    }
                    else if (wait < 60)
                    {
                        key = 377;
                    }
                    else if (wait < 80)
                    {
                        key = 376;
                    }
                    else
                    {
                        key = 375;
                    }

                    this.setTitle((String)null, 17, 0, 1085, 0);
                    String text2 = GameCanvas.getText(key);
                    this.showText(text2, -1);
                    break;
                }
            case 1085:
            	this.setTitle((String)null, 17, 0, 1001, 0);
                break;
            case 1087:
                resetList();
                ((GameCanvas) this).switchScreen(26, 0);
                this.counters[1] = 0;
                // Result type 6 marks counters[2] with -1 and sets a 4000 delay. All other types
                // start counters[2] at 0.
                if (this.counters[0] == 6)
                {
                    this.counters[2] = -1;
                    this.setDelay(4000);
                }
                else
                {
                    this.counters[2] = 0;
                }
                if (this.counters[0] == 8)
                {
                    this.backButton = SpriteLoader.load(57);
                    this.centerSprite = Sprite.create(59, 32);
                    this.centerSprite.start();
                }
                if (this.counters[0] == 9)
                {
                    loadSprite(136);
                    loadSprite(145);
                    // The same conversion as in 1003, but without the clamps.
                    this.cursorCol = (this.cellX + (this.centerX - this.offsetX) / 85) >> 2;
                    this.cursorRow2 = (this.cellY + (this.centerY - this.offsetY) / 85) >> 2;
                }
                this.layoutPages();
                break;

        }
	  }
  
}
