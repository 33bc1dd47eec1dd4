import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the whole game loop on its own thread: splash, title, menus, scripts, input, actor updates
 * and camera, at about 10 ticks per second.
 */
public class GameScreen extends Canvas implements Runnable
{

    /**
     * Must match the size of choiceIndices and moveTargetPieces.
     */
    private static final int CHOICE_MAX = 10;

    private static final int KEY_LEFT   = 2;
    private static final int KEY_RIGHT  = 3;
    private static final int KEY_SPACE  = 4;
    private static final int KEY_CANCEL = 5;
    private static final int KEY_FIRE   = 7;
    private static final int KEY_ACTION = 8;

    private static final int STATE_INIT = -4;
    private static final int STATE_TITLE = -3;
    private static final int STATE_RELOAD = -1;

    private static final int ROLE_COLLECT = 1;
    private static final int ROLE_ATTACK = 2;
    private static final int ROLE_WARP = 3;
    private static final int ROLE_ALLY = 7;
    private static final int ROLE_REACT = 4;

    public Vector actors = new Vector();
    
    public Vector enemies = new Vector();
    public Vector allies = new Vector();
    
    

    private Vector messages = new Vector();
    private Vector inventory = new Vector();
    
    private Vector frames = new Vector();

    private Vector counters = new Vector();
    
    private Vector flagList = new Vector();
    private Vector buffers = new Vector();
    private Vector effects = new Vector();

    private Actor[] mapCells;

    /**
     * cellKinds and directionFlags are parallel, indexed by action. The directionFlags value 0
     * means the action takes no target.
     */
    private int[] cellKinds = new int[] { 0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1 };

    private int[] directionFlags = new int[] { 16, 16, 16, 16, 16, 16, 16, 0, 16, 0, 0, 0, 16, 0, 0 };

    private int flagA;

    public Image background = null;

 
    public SpriteSheet commandA ;

  
    public SpriteSheet commandC;

    public Image bannerImage;
    public Image imageTwo;
    private int collectedCount = 0;

    /**
     * Holds collectedCount as it was on level entry, for restarts.
     */
    private int currentLevel = 0;

    private int screenState = -1;

    private int mapWidth = 0;

    private int mapHeight = 0;

    private int viewWidth;

    private int viewHeight;

    private int cameraX;

    private int cameraY;

    private int targetX;

    private int targetY;

    private int mode;

    private int[] mapTiles;

    /**
     * -1 means nothing is pending. -2 restarts the current level. 0 or more selects that screen or
     * level.
     */
    private int selectedIndex = -1;

    private int busyCount = 0;

    private int flashLevel;

    

    private boolean canReset = false;


   

    private int fontHeight = font.getHeight();

    /**
     * The width of one CJK character, used to page message text.
     */
    private int charWidth = font.stringWidth("\u554a");

    private MIDlet midlet;

    private Actor currentProto = null;

    private int cooldown = 0;

    private int loadProgress = 0;

    private int lightHeight;

    /**
     * Keys held right now. dirtyFlags below records presses not yet handled.
     */
    private boolean[] keyDown = new boolean[16];

    private boolean[] dirtyFlags = new boolean[16];

    private boolean choiceVisible = false;

    private boolean inMenu = false;

    private boolean inShop = false;

    private boolean catalogVisible = false;

    private boolean helpVisible = false;

    private Vector helpLines = new Vector();

    private int helpScroll = 0;

    private int[] choiceIndices = new int[10];

    private Actor[] moveTargetPieces = new Actor[10];

    private int choiceSelected;

    private int choiceCount;

    private int anchor;

    private int hitY;

    private int catalogIndex;

    private int frameCount;

    private int pendingY;

    private int menuOffset;

    private int panelHeight;


    
    
    

    @Override
    public void run()
    {
        long lastFrame = 0L;

        // Three splash states, one second each, come before loading.
        repaint();
        serviceRepaints();

        // 等待1秒
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        bannerImage = null;
        screenState = STATE_INIT;
        repaint();
        serviceRepaints();

        // 等待1秒
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        bannerImage = null;
        screenState = -2;
        repaint();
        serviceRepaints();

        // 等待1秒
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        // The state is shown before initResources and loadLevel, so it stays on screen while they
        // run.
        screenState = STATE_TITLE;
        repaint();
        serviceRepaints();

        initResources();

        loadLevel(0);

        //显示标题
        screenState = 0;


        // 开始游戏循环
        while (true)
        {
            // 重新开始本关
            if (selectedIndex == -2)
            {
                selectedIndex = STATE_RELOAD;

                // 重新载入地图
                loadLevel(screenState);

                // 恢复进入本关时暂存的数据
                collectedCount = currentLevel;

                counters.removeAllElements();
                for (int i = 0; i < buffers.size(); i++)
                {
                    counters.addElement(buffers.elementAt(i));
                }

                flagList.removeAllElements();
                for (int i = 0; i < effects.size(); i++)
                {
                    flagList.addElement(effects.elementAt(i));
                }
            }

            // Any selectedIndex other than -1 means switch to that screen or level. The values
            // stay stored so a later restart can return to them.
            if (selectedIndex != STATE_RELOAD)
            {
                // Clearing lastFrame makes the first tick after a load wait the full 100 ms
                // instead of subtracting the load time.
                lastFrame = 0;

                screenState = selectedIndex;
                selectedIndex = STATE_RELOAD;

                // 重新载入地图
                loadLevel(screenState);

                // 标题画面时不暂存
                if (screenState != 0)
                {
                    // 暂存进入本关时的数据
                    currentLevel = collectedCount;

                    buffers.removeAllElements();
                    for (int i = 0; i < counters.size(); i++)
                    {
                        buffers.addElement(counters.elementAt(i));
                    }

                    effects.removeAllElements();
                    for (int i = 0; i < flagList.size(); i++)
                    {
                        effects.addElement(flagList.elementAt(i));
                    }
                }
            }

            loadProgress = 0;

            imageTwo = null;


            if (screenState == 0 && !helpVisible)
            {
                // 标题处理.上键
                if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                {
                    dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                    // Adding 3 mod 4 steps back through the 4 title entries, so 0 wraps to 3.
                    anchor = (anchor + 3) % 4;
                }

                // 标题处理.下键
                if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                {
                    dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                    anchor = (anchor + 1) % 4;
                }
                // 标题处理.空格键
                if (dirtyFlags[KEY_SPACE] || dirtyFlags[KEY_FIRE])
                {
                    dirtyFlags[KEY_SPACE] = dirtyFlags[KEY_FIRE] = false;

                    cooldown = 30;

                    switch (anchor)
                    {
                        case 0: //游戏开始

                            selectedIndex = 1; //设置初始地图

                            break;

                        case 1: // 读档
                            
                            if(canReset){
                                loadState();
                            }
                            break;

                        case 2: //帮助

                            helpVisible = true;

                            helpScroll = 0;
                            break;

                        // notifyDestroyed is followed by return, which ends this loop thread.
                        case 3: //游戏结束
                            midlet.notifyDestroyed();
                            return;
                    }

                    anchor = 0;
                }
            }

            if (helpVisible)
            {
                // 上键
                if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                {
                    dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                    if (helpScroll > 0) helpScroll--;
                }

                // 下键
                if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                {
                    dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                  
                    // Five lines fit on screen. With fewer than 6 lines, help never scrolls.
                    if(helpScroll <helpLines.size()-5)  helpScroll++;
                        
                }


                // CANCEL键
                if (dirtyFlags[KEY_CANCEL])
                {
                    dirtyFlags[KEY_CANCEL] = false;

                    // Clear any confirm press made while help was open, so closing does not also
                    // fire the screen underneath.
                    dirtyFlags[4] = dirtyFlags[KEY_FIRE] = false; //防错

                    helpVisible = false;
                }

            }
            else if (inMenu)
            {
                // 上键
                if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                {
                    dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                    // Adding 8 mod 9 steps back through the 9 menu entries.
                    anchor = (anchor + 8) % 9;
                }

                // 下键
                if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                {
                    dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                    anchor = (anchor + 1) % 9;
                }

                // 取消键
                if (dirtyFlags[KEY_CANCEL])
                {
                    dirtyFlags[KEY_CANCEL] = false;

                    {
                        cooldown = 30;

                        inMenu = false;
                        // This undoes the camera offset added when the menu opened, then gives the
                        // view the full canvas again.
                        cameraY -= (getHeight() - panelHeight) / 2;
                        cameraX -= 2;

                        viewWidth = getWidth();
                        viewHeight = getHeight();

                        anchor = 0;
                    }
                }

                // 空格键
                else if (dirtyFlags[KEY_SPACE] || dirtyFlags[KEY_FIRE])
                {
                    dirtyFlags[KEY_SPACE] = dirtyFlags[KEY_FIRE] = false;

                    cooldown = 30;

                    inMenu = false;
                    cameraY -= (getHeight() - panelHeight) / 2;
                    cameraX -= 2;

                    viewWidth = getWidth();
                    viewHeight = getHeight();

                    switch (anchor)
                    {
                        // continue skips the anchor reset below and the frame sleep, so the
                        // restart runs on the next pass.
                        case 1: selectedIndex = -2; anchor = 0; continue;
                       
                        
                        case 2: // 购买物品
                            
                            inShop = true;

                            helpScroll = 0;
                            break;
                        case 3: // 信息
                            catalogVisible = true;
                            break;
                        
                        case 4: // 存档
                            // Saving is only allowed with no pending script, no message, busyCount
                            // 0 and flashLevel 0.
                            if (frames.size() == 0 && 
                            		messages.size() == 0 && 
                            		busyCount == 0 && 
                            		flashLevel == 0)
                            {
                                saveState();
                            }
                            break;
                        
                        case 5: // 读档
                        	if(canReset){
                        		loadState();
                        	}
                            
                            anchor = 0;
                            continue;
                        case 6: //帮助
                            helpVisible = true;
                            helpScroll = 0;
                        break;
                        
                        // Going back to the title drops all level progress. Nothing is kept for a
                        // later restart.
                        case 7: // 返回标题
                        	
                            selectedIndex = 0;
                            flagList.removeAllElements();
                            counters.removeAllElements();
                            collectedCount = 0;
                            mapTiles = null;
                            anchor = 0;
                            continue;
                        case 8: // 游戏结束
                            midlet.notifyDestroyed();
                            return;
                    }

                    anchor = 0;
                }
            }
            else if (inShop)
            {
                // 上键
                if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                {
                    dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                    if (hitY > 0) hitY--;
                }

                // 下键
                if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                {
                    dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                    // There are flagList.size() / 5 rows, so hitY stays below that count.
                    if (hitY + 1 < flagList.size() / 5) hitY++;
                }


                // 取消键
                if (dirtyFlags[KEY_CANCEL])
                {
                    dirtyFlags[KEY_CANCEL] = false;

                    dirtyFlags[4] = dirtyFlags[KEY_FIRE] = false; //防错

                    inShop = false;
                }
                if (dirtyFlags[6])
                {
                    // flagList holds 5-Integer shop rows. Slot 3 is the price and slot 4 must be 0
                    // to buy. For example, row hitY 2 reads elements 13 and 14. A purchase pays
                    // from counter 9 and sets the price to 0.
                    if (getCounter(9) >= ((Integer)flagList.elementAt(hitY * 5 + 3)).intValue())
                    {
                        if (((Integer)flagList.elementAt(hitY * 5 + 4)).intValue() == 0)
                        {
                            dirtyFlags[6] = false;

                            // 购买物品
                            removeCounter(9, ((Integer)flagList.elementAt(hitY * 5 + 3)).intValue());
                            flagList.setElementAt(new Integer(0), hitY * 5 + 3);
                        }
                    }
                }
            }
            else if (catalogVisible)
            {
                // 上键
                if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                {
                    dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                    if (catalogIndex > 0) catalogIndex--;
                }

                // 下键
                if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                {
                    dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                    // counters holds pairs, so there are counters.size() / 2 entries.
                    if (catalogIndex + 1 < counters.size() / 2) catalogIndex++;
                }


                // 取消键
                if (dirtyFlags[KEY_CANCEL])
                {
                    dirtyFlags[KEY_CANCEL] = false;

                    dirtyFlags[4] = dirtyFlags[KEY_FIRE] = false; //防错

                    catalogVisible = false;
                }

            }
            else
            {
                // 角色为空
                currentProto = null;
                int index = -1;
                int newDirection = 0;

                //默认显示菜单
                if (dirtyFlags[4]){

                	//取消合键
                    for (int i = 0; i < dirtyFlags.length; i++)
                    {
                        dirtyFlags[i] = false;
                    }

                    //显示菜单
                    inMenu = true;
                    // This offset must match the one subtracted when the menu closes. If
                    // panelHeight changes while the menu is open, the camera drifts. For example,
                    // height 320 with panelHeight 200 gives 60.
                    cameraY += (getHeight() - panelHeight) / 2;
                    cameraX += 2;

                    frameCount = 0;

                    continue;
                } 
                

                // 如果存在剧情剧本
                if (frames.size() > 0)
                {
                    // frames is a flat list of 5-slot records: wait target, argument array,
                    // Vector, and two ints passed to runScript. An Integer target above 0 counts
                    // down one per tick. At 0 the record runs. Below 0 it runs only once no
                    // message is showing. An Actor target runs the record once that actor has
                    // state 0 or 2 and fixed is 0. A null target runs it on the next pass.
                    for (int j = 0; j < frames.size(); j += 5)
                    {
                        Object scriptTarget = frames.elementAt(j);

                        // 按时间决定等待
                        if (scriptTarget instanceof Integer)
                        {
                            int waitTime = ((Integer)scriptTarget).intValue();
                            if (waitTime > 0)
                            {
                                // 递减剩余时间
                                frames.setElementAt(new Integer(waitTime - 1), j);
                            }
                            else
                            {
                                if (waitTime == 0 || messages.size() == 0)
                                {
                                    runScript(
                                        (Object[])frames.elementAt(j + 1),
                                        (Vector)frames.elementAt(j + 2),
                                        ((Integer)frames.elementAt(j + 3)).intValue(),
                                        ((Integer)frames.elementAt(j + 4)).intValue());

                                    // 移除脚本
                                    for (int i = 0; i < 5; i++)
                                    {
                                        frames.removeElementAt(j);
                                    }
                                }
                            }
                        }
                        else if (scriptTarget instanceof Actor)
                        {
                            Actor actorToWait = (Actor)scriptTarget;
                            if ((actorToWait.state == 0 || actorToWait.state == 2) && actorToWait.fixed == 0)
                            {
                                runScript(
                                    (Object[])frames.elementAt(j + 1),
                                    (Vector)frames.elementAt(j + 2),
                                    ((Integer)frames.elementAt(j + 3)).intValue(),
                                    ((Integer)frames.elementAt(j + 4)).intValue());

                                // 移除脚本
                                for (int i = 0; i < 5; i++)
                                {
                                    frames.removeElementAt(j);
                                }
                            }
                        }
                        else if (scriptTarget == null)
                        {
                            runScript(
                                (Object[])frames.elementAt(j + 1),
                                (Vector)frames.elementAt(j + 2),
                                ((Integer)frames.elementAt(j + 3)).intValue(),
                                ((Integer)frames.elementAt(j + 4)).intValue());

                            // 移除脚本
                            for (int i = 0; i < 5; i++)
                            {
                                frames.removeElementAt(j);
                            }
                        }
                    }
                }

                // 如果存在生效中的物品
                if (inventory.size() > 0)
                {
                    // Each entry is an int[] whose [0] is the ticks left. When it reaches 0, the
                    // entry is removed and events 15 then 14 get the array.
                    for (Enumeration e = inventory.elements(); e.hasMoreElements(); )
                    {
                        // 获取状态
                        int[] energy = (int[])e.nextElement();

                        // 状态递减
                        energy[0]--;

                        // 如果效果结束
                        if (energy[0] <= 0)
                        {
                            // 抹除状态
                            inventory.removeElement(energy);

                            Object[] _param = { energy };

                            invoke(15, _param);

                            invoke(14, _param);
                        }
                    }
                }

                // 如果选择已显示
                if (choiceVisible)
                {
                    // 左选
                    if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                    {
                        dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                        // choiceCount is at least 1 here, because the list is only shown when
                        // choiceCount > 0.
                        choiceSelected = (choiceSelected + choiceCount - 1) % choiceCount;
                    }

                    // 右选
                    if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                    {
                        dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                        choiceSelected = (choiceSelected + 1) % choiceCount;
                    }

                    // 取消选择
                    if (dirtyFlags[KEY_ACTION])
                    {
                        // The action key that opens the list also closes it.
                        dirtyFlags[KEY_ACTION] = false;

                        choiceVisible = false;
                    }
                    // 确认选择
                    else if (dirtyFlags[KEY_FIRE] && mapCells != null && mapCells.length > 0)
                    {
                        dirtyFlags[KEY_FIRE] = false;

                        currentProto = mapCells[0];

                        // 检查移动是否可行
                        if (isValidMove(currentProto, choiceIndices[choiceSelected], moveTargetPieces[choiceSelected]))
                        {
                            choiceVisible = false;

                            // 待机
                            currentProto.idle();

                            //执行移动响应
                            notifyListeners(currentProto, choiceIndices[choiceSelected], moveTargetPieces[choiceSelected]);
                        }
                    }
                }
                // 如果存在消息
                else if (messages.size() > 0)
                {
                    // 确认键
                    if (dirtyFlags[KEY_FIRE])
                    {
                        dirtyFlags[KEY_FIRE] = false;

                        if (messages.elementAt(0) instanceof Integer)
                        {
                            if (messages.elementAt(1) instanceof String)
                            {
                                String temp = (String)messages.elementAt(1);

                                // A String page holds two lines of (viewWidth - 8 - 41) /
                                // charWidth characters each. For example, viewWidth 240 and
                                // charWidth 12 give 191 / 12 = 15 per line, so 30 per page. A
                                // longer text keeps its remainder for the next confirm. Only the
                                // last page removes both the Integer and the String.
                                if (temp.length() >
                                    (viewWidth - 8 - 41) / charWidth * 2)
                                {
                                    messages.setElementAt(temp.substring(
                                        (viewWidth - 8 - 41) / charWidth * 2), 1);
                                }
                                else
                                {
                                    messages.removeElementAt(0);
                                    messages.removeElementAt(0);
                                }
                            }
                            else if (messages.elementAt(1) instanceof String[])
                            {
                                for (int j = 0; j < frames.size(); j += 5)
                                {
                                    // Targets are matched by identity. The record whose target
                                    // slot holds this same String[] is the script that asked the
                                    // question. The chosen menuOffset goes into its argument array
                                    // at index (fourth int) - 1. Clearing the target to null makes
                                    // that record run on the next tick.
                                    if (frames.elementAt(j) == messages.elementAt(1))
                                    {
                                        ((Object[])frames.elementAt(j + 1))[((Integer)frames.elementAt(j + 3)).intValue() - 1]
                                            = new Integer(menuOffset);
                                        frames.setElementAt(null, j);
                                        break;
                                    }
                                }

                                messages.removeElementAt(0);
                                messages.removeElementAt(0);
                                menuOffset = 0;
                            }
                        }
                        else
                        {
                            messages.removeElementAt(0);
                        }
                    }

                    // 如果存在选择
                    if (messages.size() > 0 && messages.elementAt(0) instanceof Integer && messages.elementAt(1) instanceof String[])
                    {
                        String[] options = (String[])messages.elementAt(1);

                        // 上键
                        if (dirtyFlags[0] || dirtyFlags[KEY_LEFT])
                        {
                            dirtyFlags[0] = dirtyFlags[KEY_LEFT] = false;

                            // The cursor cycles over options.length - 1 entries, from 0 to length
                            // - 2. With 4 options, up from 0 gives (0 + 2) % 3 = 2. A String[]
                            // here needs at least 2 entries, or the modulo divides by zero.
                            menuOffset = (menuOffset + options.length - 2) % (options.length - 1);
                        }

                        // 下键
                        if (dirtyFlags[1] || dirtyFlags[KEY_RIGHT])
                        {
                            dirtyFlags[1] = dirtyFlags[KEY_RIGHT] = false;

                            menuOffset = (menuOffset + 1) % (options.length - 1);
                        }
                    }

                    // The head stays current while a message shows, so the camera keeps following
                    // it. index stays -1, though, so no tile event fires.
                    if (mapCells != null && mapCells.length > 0)
                        currentProto = mapCells[0];
                }
                // 玩家控制
                else if (mapCells != null && mapCells.length > 0)
                {
                    // 切换角色
                    if (busyCount == 0 && !choiceVisible && dirtyFlags[6])
                    {
                        // A character switch needs a second controllable actor, and the current
                        // head must have no parent. The do-while rotates the queue left, sending
                        // each skipped actor to the tail, until the head has no chainNext. If that
                        // lands back on the same actor, nothing more happens.
                        if (mapCells.length > 1 &&
                            mapCells[0].parent == null)
                        {
                            dirtyFlags[6] = false;

                            Actor tempActor = mapCells[0];

                            // 放弃移动
                            tempActor.idle();

                            // 将角色移动到队列尾部
                            do
                            {
                                currentProto = mapCells[0];

                                for (int j = 0; j < mapCells.length - 1; j++)
                                {
                                    mapCells[j] = mapCells[j + 1];
                                }

                                mapCells[mapCells.length - 1] = currentProto;
                            }
                            while (mapCells[0].chainNext != null);

                            if (mapCells[0] != tempActor)
                            {
                                // With flagA 0 the new head takes over the old head's position,
                                // facing and priority. Otherwise pendingY counts down 3 tile
                                // changes instead.
                                if (flagA == 0)
                                {
                                    tempActor.priority = 0;
                                    mapCells[0].priority = 1;
                                    mapCells[0].posX = tempActor.posX;
                                    mapCells[0].posY = tempActor.posY;
                                    mapCells[0].direction = tempActor.direction;
                                }
                                else
                                {
                                    pendingY = 3;
                                }

                                Object[] _param = {new Integer(flagA),
                                    mapCells[0], new Integer(flagA), tempActor};

                                invoke(5, _param);

                                invoke(4, _param);
                            }
                        }
                    }

                    currentProto = mapCells[0];

                    int _targetX = currentProto.posX;
                    int _targetY = currentProto.posY;
                    int _speed = currentProto.speed;

                    // Tiles are 16 px. For example, posX 40, posY 35 and mapWidth 20 give 2 + 2 *
                    // 20 = 42.
                    index = currentProto.posX / 16 +
                        currentProto.posY / 16 * mapWidth;

                    // 用户控制
                    if (busyCount == 0 && !choiceVisible)
                    {
                        // 向上
                        if ((keyDown[0] || dirtyFlags[0]) && (currentProto.animIndex != 2 || currentProto.direction == 0 || currentProto.stalled) ||
                            currentProto.animIndex == 2 && currentProto.direction == 0 && currentProto.state == 1 && !currentProto.stalled)
                        {
                            _targetY -= _speed;
                        }

                        // 向下
                        if ((keyDown[1] || dirtyFlags[1]) && (currentProto.animIndex != 2 || currentProto.direction == 1 || currentProto.stalled) ||
                            currentProto.animIndex == 2 && currentProto.direction == 1 && currentProto.state == 1 && !currentProto.stalled)
                        {
                            _targetY += _speed;
                        }

                        // 向左
                        if ((keyDown[2] || dirtyFlags[2]) && (currentProto.animIndex != 2 || currentProto.direction == 2 || currentProto.stalled) ||
                            currentProto.animIndex == 2 && currentProto.direction == 2 && currentProto.state == 1 && !currentProto.stalled)
                        {
                            _targetX -= _speed;
                        }

                        // 向右
                        if ((keyDown[3] || dirtyFlags[3]) && (currentProto.animIndex != 2 || currentProto.direction == 3 || currentProto.stalled) ||
                            currentProto.animIndex == 2 && currentProto.direction == 3 && currentProto.state == 1 && !currentProto.stalled)
                        {
                            _targetX += _speed;
                        }

                        // 方向键不在抬起后重复响应
                        dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] =
                            dirtyFlags[3] = false;

                        // 行动列表键
                        if (dirtyFlags[KEY_ACTION])
                        {
                            dirtyFlags[KEY_ACTION] = false;

                            // 待机
                            currentProto.idle();

                            choiceCount = 0;

                            // cellKinds and directionFlags are read in parallel by action index.
                            // They have 15 entries, so actionLabels must not be longer. An action
                            // is offered when its cellKinds entry equals the actor's animIndex. A
                            // directionFlags value of 0 means it needs no target.
                            for (int i = 0; i < actionLabels.length; i++)
                            {
                                // 确定类型。若为约定类型
                                if (cellKinds[i] == currentProto.animIndex)
                                {
                                    boolean hit = false;
                                    Actor target = null;

                                    // 无需目标
                                    if (directionFlags[i] == 0)
                                    {
                                        if (isValidMove(currentProto, i, null))
                                        {
                                            // 命中
                                            hit = true;
                                        }
                                    }
                                    else
                                    {
                                        for (int j = 0; j < enemies.size(); j++)
                                        {
                                            Actor tempActor = (Actor)enemies.elementAt(j);
                                            // Candidates skip role -1 and the actor itself.
                                            // Ally-on-ally is also skipped while flagA is 0. The
                                            // highest type wins, and ties keep the earliest enemy.
                                            if (tempActor.role != -1 && tempActor != currentProto && !(currentProto.role == ROLE_ALLY && tempActor.role == ROLE_ALLY && flagA == 0))
                                            {
                                                if (isValidMove(currentProto, i, tempActor))
                                                {
                                                    if (target == null || tempActor.type > target.type)
                                                    {
                                                        hit = true;
                                                        target = tempActor;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The list stops at CHOICE_MAX, which matches the 10-slot
                                    // choiceIndices and moveTargetPieces arrays.
                                    if (hit && choiceCount < CHOICE_MAX)
                                    {
                                        choiceIndices[choiceCount] = i;
                                        moveTargetPieces[choiceCount] = target;
                                        choiceCount++;
                                    }
                                }
                            }

                            if (choiceCount > 0)
                                choiceVisible = true;

                            choiceSelected = 0;
                        }

                        // 敲击键
                        else if (dirtyFlags[KEY_FIRE])
                        {
                            dirtyFlags[KEY_FIRE] = false;

                            int result = -1;
                            Actor target = null;

                            // 待机
                            currentProto.idle();

                            // Fire picks the lowest-index action that has any valid use. For a
                            // targeted action, it aims at the highest-type target of that action
                            // only.
                            for (int i = 0; i < actionLabels.length; i++)
                            {
                                // 确定类型。若为约定类型
                                if (cellKinds[i] == currentProto.animIndex)
                                {
                                    // 无需目标
                                    if (directionFlags[i] == 0)
                                    {
                                        if (isValidMove(currentProto, i, null))
                                        {
                                            // 命中
                                            result = i;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        for (int j = 0; j < enemies.size(); j++)
                                        {
                                            Actor tempActor = (Actor)enemies.elementAt(j);
                                            if (tempActor.role != -1 && tempActor != currentProto && !(currentProto.role == ROLE_ALLY && tempActor.role == ROLE_ALLY && flagA == 0))
                                            {
                                                if (isValidMove(currentProto, i, tempActor))
                                                {
                                                    result = i;
                                                    if (target == null || tempActor.type > target.type)
                                                    {
                                                        target = tempActor;
                                                    }
                                                }
                                            }
                                        }
                                        if (result != -1)
                                        {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (result != -1)
                            {
                                notifyListeners(currentProto, result, target);
                            }
                        }

                        // 如果不存在移动操作
                        else if (_targetX == currentProto.posX && _targetY == currentProto.posY)
                        {
                            // 待机
                            currentProto.idle();
                        }
                        else
                        {
                            // 移动
                            currentProto.moveTo(_targetX, _targetY);

                        }
                    }
                }
                else
                {
                    currentProto = null;
                }

                // 刚体重置
                for (int j = 0; j < enemies.size(); j++)
                {
                    Actor actor = (Actor)enemies.elementAt(j);
                    if (actor.role == ROLE_ALLY || actor.role == ROLE_ATTACK || actor.role == ROLE_REACT)
                    {
                        actor.pushX = actor.pushY = 0;
                    }
                }

                // 非道具行动
                for (int j = 0; j < enemies.size(); j++)
                {
                    Actor actor = (Actor)enemies.elementAt(j);
                    if (actor.role != ROLE_COLLECT)
                    {
                        actor.update();
                    }
                }

                // 获得道具行动
                for (int j = 0; j < enemies.size(); j++)
                {
                    Actor actor = (Actor)enemies.elementAt(j);
                    if (actor.role == ROLE_COLLECT)
                    {
                        actor.update();
                    }
                }

                // 移动中的刚体激活
                for (int j = 0; j < enemies.size(); j++)
                {
                    Actor actor = (Actor)enemies.elementAt(j);
                    if (actor.role == ROLE_ALLY || actor.role == ROLE_ATTACK || actor.role == ROLE_REACT)
                    {
                        actor.posX += actor.pushX;
                        actor.posY += actor.pushY;
                        actor.targetX += actor.pushX;
                        actor.targetY += actor.pushY;

                        // 连部件也要跟着移动
                        if (actor.parent != null)
                        {
                            actor.parent.posX += actor.pushX;
                            actor.parent.posY += actor.pushY;
                            actor.parent.targetX += actor.pushX;
                            actor.parent.targetY += actor.pushY;
                        }
                    }
                }

                // 引发用户控制的进入图块事件
                if (currentProto != null)
                {
                    int newIndex = currentProto.posX / 16 +
                        currentProto.posY / 16 * mapWidth;

                    // index is -1 when no actor was under control at the start of the tick, for
                    // example while a message is showing, so no tile event fires then. Leave
                    // events 11 and 10 get the old tile. Enter events 9 and 8 get the new tile.
                    if (index != -1 && index != newIndex)
                    {
                        Object[] _param = { new Integer(flagA), currentProto,
                            new Integer(index) };
                        Object[] _param2 = { new Integer(flagA), currentProto,
                            new Integer(newIndex) };

                        invoke(11, _param);

                        invoke(10, _param);

                        invoke(9, _param2);

                        invoke(8, _param2);

                        // 玩家移动后
                        if (pendingY > 0)
                        {
                            pendingY--;
                        }
                    }

                    // targetX -1 means the camera follows the actor. The three bands add up within
                    // one tick. For example, with posX 110 and cameraX 100, the steps are -10,
                    // then -3, then -1, ending at 86. Each guard keeps cameraX at 0 or more and
                    // cameraX + viewWidth inside mapWidth * 16.
                    if (targetX == -1)
                    {
                        if (currentProto.posX < cameraX + 20 &&
                            cameraX >= 10)
                        {
                            cameraX -= 10;
                        }
                        if (currentProto.posX < cameraX + 55 &&
                            cameraX >= 3)
                        {
                            cameraX -= 3;
                        }
                        if (currentProto.posX < cameraX + 70 &&
                            cameraX > 0)
                        {
                            cameraX -= 1;
                        }

                        if (currentProto.posX >
                                cameraX + viewWidth - 20 &&
                            cameraX + viewWidth + 10 < mapWidth * 16)
                        {
                            cameraX += 10;
                        }
                        if (currentProto.posX >
                                cameraX + viewWidth - 55 &&
                            cameraX + viewWidth + 3 < mapWidth * 16)
                        {
                            cameraX += 3;
                        }
                        if (currentProto.posX >
                                cameraX + viewWidth - 70 &&
                            cameraX + viewWidth + 1 < mapWidth * 16)
                        {
                            cameraX += 1;
                        }

                        // Vertical bands are 20, 75 and 90 px, with the same 10, 3 and 1 steps and
                        // the same map-edge guards.
                        if (currentProto.posY < cameraY + 20 &&
                            cameraY >= 10)
                        {
                            cameraY -= 10;
                        }
                        if (currentProto.posY < cameraY + 75 &&
                            cameraY >= 3)
                        {
                            cameraY -= 3;
                        }
                        if (currentProto.posY < cameraY + 90 &&
                            cameraY > 0)
                        {
                            cameraY -= 1;
                        }

                        if (currentProto.posY >
                                cameraY + viewHeight - 20 &&
                            cameraY + viewHeight + 10 < mapHeight * 16)
                        {
                            cameraY += 10;
                        }
                        if (currentProto.posY >
                                cameraY + viewHeight - 75 &&
                            cameraY + viewHeight + 3 < mapHeight * 16)
                        {
                            cameraY += 3;
                        }
                        if (currentProto.posY >
                                cameraY + viewHeight - 90 &&
                            cameraY + viewHeight + 1 < mapHeight * 16)
                        {
                            cameraY += 1;
                        }
                    }

                    // 引发用户控制的事件响应事件
                    for (int j = 0; j < enemies.size(); j++)
                    {
                        Actor tempActor = (Actor)enemies.elementAt(j);

                        // 若为事件图块(地点)
                        if (tempActor.role == ROLE_WARP &&
                            tempActor.actionIndex != -1)
                        {
                            // 若进入事件响应区域
                            if (currentProto.posX >=
                                    tempActor.posX -
                                    tempActor.width / 2 &&
                                currentProto.posX <
                                    tempActor.posX +
                                    tempActor.width / 2 &&
                                currentProto.posY >=
                                    tempActor.posY -
                                    tempActor.height / 2 &&
                                currentProto.posY <
                                    tempActor.posY +
                                    tempActor.height / 2)
                            {
                                // The area test is centred on the warp actor and includes its low
                                // edges but not its high edges. Events 17 then 16 fire on every
                                // tick the actor stays inside, as long as the warp has no
                                // chainNext and its state is not 4.
                                if (tempActor.chainNext == null &&
                                    tempActor.state != 4)
                                {
                                    Object[] _param = { currentProto, tempActor };

                                    invoke(17, _param);

                                    invoke(16, _param);
                                }
                            }
                        }
                    }
                }

                // A scripted pan moves each axis at most mode px per tick. For example, with mode
                // 4, going from 0 to 10 takes 4, 8, 10. Reaching the target sets targetX back to
                // -1, and following resumes.
                if (targetX != -1)
                {
                    if (cameraX < targetX)
                        cameraX += Math.min(mode, targetX - cameraX);
                    if (cameraX > targetX)
                        cameraX -= Math.min(mode, cameraX - targetX);
                    if (cameraY < targetY)
                        cameraY += Math.min(mode, targetY - cameraY);
                    if (cameraY > targetY)
                        cameraY -= Math.min(mode, cameraY - targetY);
                    if (targetX == cameraX && targetY == cameraY)
                    {
                        targetX = -1;
                    }
                }
                	
            }
            
            repaint();
            serviceRepaints();

            // Pace the loop to about 100 ms per tick. lastFrame is taken after the sleep, so the
            // elapsed time counts only this tick's work and repaint. If that took 70 ms the sleep
            // is 30 ms; if it took 130 ms the sleep is the 5 ms floor. A lastFrame of 0 means the
            // tick after a level load, and it waits the full 100 ms.
            long waitTime = lastFrame == 0 ? 100 : (100 - (System.currentTimeMillis() - lastFrame));

            if (waitTime < 5)
                waitTime = 5;

            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException ie) {}

            lastFrame = System.currentTimeMillis();
        }
    }
}
