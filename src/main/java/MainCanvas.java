/*
 * Runs the game's single full-screen canvas as a state machine keyed on currentState. paint()
 * bumps the tick counter and, per state, draws intro logos, loading screens, menus, help and
 * credits pages, dialogs and screen wipes, or hands the frame to StageScene for play and puzzles.
 * keyPressed() switches on the same state to move the selection or call setState, which also
 * clears the shared cursor. That cursor doubles as menu selection, page number and per-state frame
 * counter. Draw calls go through Painter into a layered queue that flushSprites sorts and paints
 * at the end of every paint(). Progress is kept in a record store as a flag, a stage id and a
 * health value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game-wide flow state is static, and the constructor stores the one canvas in instance and
 * creates the StageScene that play, dialogs and puzzles are delegated to.
 */
public final class MainCanvas extends Canvas {

    public static byte screenMode = 0;
    /**
     * Logical screen size used for every layout computation here, including the wipe grid and the
     * menu positions.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    protected static final Font smallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Text heights here are centred with fontHeight/2, so this value comes from the small font
     * that paint() selects on every frame.
     */
    public static int fontHeight = smallFont.getHeight();

    /**
     * Negative codes for navigation and soft keys, compared directly against the keyCode that
     * keyPressed receives.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_CANCEL = -11;

    /**
     * Number keys arrive as their ASCII codes, so KEY_0 is '0' (48). The intro states also pass
     * KEY_0 to keyPressed themselves to move on when their frames run out.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42; //'*'
    public static final byte KEY_POUND = 35; //'#'

    /**
     * The intro states are negative, so the showNotify test currentState > STATE_TITLE leaves
     * music off during the intro and on the title screen.
     */
    protected static final byte STATE_INTRO_3 = -3;
    protected static final byte STATE_INTRO_2 = -2;
    protected static final byte STATE_INTRO_1 = -1;
    protected static final byte STATE_TITLE  = 0;
    protected static final byte STATE_STAGE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_OPTIONS = 3;
    protected static final byte STATE_SOUND_TOGGLE = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_CREDITS = 6;
    protected static final byte STATE_GAME = 7;
    protected static final byte STATE_EMPTY = 8;
    protected static final byte STATE_PAUSE = 9;
    protected static final byte STATE_STAGE_DIALOG = 10;
    protected static final byte STATE_CHAPTER= 11;
    protected static final byte STATE_SAVE_PROMPT = 13;
    protected static final byte STATE_OPENING_WIPE = 14;
    protected static final byte STATE_CLOSING_WIPE = 15;
    protected static final byte STATE_STAGE_TITLE = 16;
    protected static final byte STATE_CUTSCENE_C = 17;
    protected static final byte STATE_CUTSCENE_D = 18;
    protected static final byte STATE_EXIT = 19;
    protected static final byte STATE_LOADING =  20;
    protected static final byte STATE_RETURN_TO_MENU = 21;
    
    /**
     * Numbering has gaps and is not in screen order; only equality in the switch statements
     * matters.
     */
    protected static final byte STATE_SOUND_PROMPT = 26;
    protected static final byte STATE_PUZZLE = 27;
    protected static final byte STATE_PUZZLE_SHUFFLE = 28;
    protected static final byte STATE_PUZZLE_REVEAL = 29;
    protected static final byte STATE_PUZZLE_SOLVED = 33;
    protected static final byte STATE_PUZZLE_PICTURE = 34;
    protected static final byte STATE_STAGE_SCRIPT = 30;
    protected static final byte STATE_INTRO_CHAIN = 31;
    protected static final byte STATE_DIALOG = 32;
    protected static final byte STATE_RESULT = 35;

    /**
     * setState copies currentState into previousState, which lets sound settings, help and credits
     * return to whichever screen opened them.
     */
    static byte currentState = STATE_INTRO_3;
    static byte previousState = STATE_INTRO_3;
    
    /**
     * Shared by every state: a selected row in the menus, a page index in help and credits, and a
     * frame counter in intro, loading, exit, return and dialog states. setState resets it to 0.
     */
    static int cursor = 0;
    static int counter = 0;
    static boolean running =  true;
    /**
     * Incremented once per paint(); animations pick frames with tick % n.
     */
    public static int tick = 0;
    public static boolean soundOn = false;
    /**
     * Created in the constructor; most gameplay, loading, dialog lookup and puzzle drawing goes
     * through it.
     */
    StageScene gameState;
    MusicPlayer soundManager = new MusicPlayer();
    static MainCanvas instance;
    
    /**
     * These instance fields shadow nothing that the drawing methods read; drawOptionsMenu takes
     * its own offset parameters instead.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Sine of 0, 10, ... 90 degrees scaled by 1000 (sin 30 = 500). sinValue and cosValue fold
     * every angle onto these ten entries.
     */
    int[] sinTable = { 0, 174, 342, 500, 643, 766, 866, 940, 985, 1000 };

    /**
     * True while a stage's scripted dialog runs over the stage intro screen. It makes drawDialog
     * return to STATE_STAGE_SCRIPT rather than to play, and STATE_STAGE_DIALOG draw the intro
     * instead of the game.
     */
    boolean inDialog;
    /**
     * Position in the current stageScripts row. drawDialog increments it after each finished line,
     * and endStageScript and drawSquareWipe reset it.
     */
    byte dialogIndex;
    /**
     * The dialog script of each stage, by stageId.
     * The numbers in each row are passed in turn to gameState.showDialog().
     */
    public short[][] stageScripts = {
        {-1,},
        {0,1,2,3,4,5,6,},
        {18,19,20,21,22,23,24,25,
        26,27,28,29,30,31,32,33},
        {-1,},
        {39,40,},
        {-1,},
        {-1,},
        {43,44,45,},
        {46,47,48,49,50,51,52,53,
        54,55,56,57,58,59,60,61},
        {-1},
        {62,63,64,65,66,67,68,},
        {-1,},
        {-1,},
        {83,84,85,86},
        {90,},
        {110,111,112,},
        {-1,},
        {127,128,},
        {132,},
    };
    /**
     * Indexed by the first column of dialogData to label the speaker above each dialog line.
     */
    private static final String[] speakerNames = {"哆啦A梦:", "大雄:", "胖虎:",
            "小夫:", "静香:", "美夜子:", "提示:", "剧情介绍:","众人:",
            "","迈秋沙:", "大魔王:","魔界头目:", "美夜子妈妈",};

    /**
     * Indexed by currentDialog, with dialogData as a parallel array holding one row per text.
     * loadTexts can replace the whole array from a resource, and then the rows of dialogData must
     * still line up with the new texts.
     */
    public static String[] dialogTexts = {
            "大雄无论在学校或者在家事事都觉得非常的不顺，看着电视里魔法少女，越来越想自己也能够拥有魔法。从天而降的一个哆啦A梦和大雄石像，让哆啦A梦和大雄觉得非常奇怪，大雄随即联想到了<如意电话亭>，结果使用<如意电话亭>之后世界真的变成了魔法世界…",
            "大…大雄…",
            "什么事啊?哆啦A梦.",
            "世界真的变成魔法世界了！",
            "真的是魔法的世界啊！",

            "哈哈，<如意电话亭>有效果了!",
            "真的啊！太好了！",

            "方向键右/左键(或键盘6/4号键)可以控制哆啦A梦前进或后退，按住不放可以使哆啦A梦保持向一个方向前进。",
            "方向键上键(或键盘2号键)可以控制哆啦A梦向上跳起。在跳起或下落中，按住方向左/右键(或键盘4/6键)可以改变哆啦A梦的跳方向。键盘1/3键可以斜上方跳出.导航下键(或数字8键)可以观察正下方地形。",
            "将弹簧推到合适的地方后，踩在上面可以跳上更高的地方。",
            "魔法世界中有各种奇怪的生物，一定要和它们保持距离，不慎被它们咬到的话，可能会受伤哦。我们可以跳起踩在它们身上来消灭它们，当然还有更好的方法…",
            "<空气炮>！应该可以对付魔法世界中出现的大部分小怪物。",
            "当目前道具是<空气炮>时,按下导航确认键(或键盘5号键)可以发射，注意一次只能发射一颗炮弹。",
            "<铜锣烧>是我的最爱。",
            "<竹蜻蜓飞行器>可以使哆啦A梦在空中自由飞行一小段时间。飞行中方向键右/左/上键(或键盘6/4/2号键)可以改变飞行方向。",
            "很久没有体会到在云中漫步的感觉了…",
            "<雪云基地>可以暂时将<雪>凝结后落脚，但是持续时间不长，必须尽快找到另一处落脚点，不然要是从很高的云端落下去的话…",
            "键盘0号键可以切换哆啦A梦的道具，当目前道具是<雪云基地>时，按住导航确认键(或键盘5号键)，可以选择<雪云基地>发射的角度，送开按键后发射。当发射物遇到可以凝结的<雪>时，就可以凝结<雪>落脚了。",
            "学校归来的大雄由于欠缺魔法知识,所以让小静来教他。突然空中出现一个巨大黑色的流星，将大雄家附近的森林很大面积都烧焦了，于是小静骑着扫把和机器猫一起前去查看，到了树林却发现一个奇怪的生物将胖虎与小夫打晕，他们赶紧上去救援，可是由于距离太大，他们两个就要落地了，突然一个骑着飞毯的女孩子迅速的救了他们，并且朝哆啦A梦他们这边飞来…砰声过后，女孩子与哆啦A梦他们撞在了一起跌了下来。还好高度不是很高，双方都没什么事。",
            "你们都没事吧?", "不要紧，我们没事。",
            "我预感到附近有强大的魔力所以就来看看，没想到碰到了你们。",
            "你操纵飞毯好厉害哦！",
            "呵呵，我的操纵等级可是A级哦。对了还没介绍呢，我叫美夜子。大家好。",
            "你好。",
            "根据刚才的情况来看，应该是由于魔界星的接近所导致的。",
            "什么是魔界星呢？",
            "我爸爸和我说，在很久以前恶魔授予了人类的文明，而这些恶魔就是来自魔界星。",
            "啊…啊！？",
            "而历史上恐龙灭绝，诺亚方舟等自然现象，都是魔界星接近地球所造成的。",
            "好可怕！",
            "啊？ 那下面我们该怎么去做？",
            "我想先在附近调查调查，然后再做下一步打算。",
            "让我和你去吧。大雄你们在这里休息下。",

            "按下键盘*号键可以切换美夜子和哆啦A梦进行游戏。美夜子可以使用魔法剑攻击和漂浮术。",
            "美夜子可以使用二段跳技能，可以跳到哆啦A梦到不了的地方。当前角色为美夜子的时候，按下方向键上键(或键盘2号键)跳起，在跳起过程中再次按下方向键上键(或键盘2号键)，可以实现二段跳。二段跳的总高度和再次按下方向键上键(或键盘2号键)的时机有关。",
            "当前角色为美夜子并踩在飞毯上时，美夜子可以施展漂浮术，使飞毯移动。",
            "美夜子的剑可以打碎箱子，有可能会出现一些有用的道具。",

            "原来是这只邪恶猫在作怪。",
            "大雄等人来到美夜子家中，得知著名的满月牧师原来就是美夜子的爸爸，哆啦A梦等人都觉得很是兴奋，满月牧师邀请他们一起在家里做客，并且详细的讲述了关于魔界星的情况。而夜里来自魔界星的迈秋沙却突然攻击了美夜子的家。",
            "大雄和哆啦A梦回家后发现<如意电话亭>被妈妈扔掉了，后又得知美夜子家给攻击，决定留在魔法世界里帮助拯救地球，与此同时静香、胖虎和小夫大家也一起决定帮助美夜子去拿回魔界历程！",
            "在魔法世界里学会使用飞毯可是很重要的一个事情哦…",
            "方向键右/左键（或键盘6/4号键）可以控制美夜子向前或向后飞行，方向键上键/下键（或键盘2/8号键）可以控制美夜子向上或向下飞行，按住不放可以使美夜子保持一个方向飞行按住不放可以使美夜子保持向一个方向飞行。",
            "经过一番努力终于进到了藏放魔界历程的结界当中，但想要拿到魔界历程好象并不是轻松的事…",
            "魔界历程的放置顺序已被打乱，需要重新来进行拼接。",
            "方向键上/下/左/右键（或键盘2/8/4/6号键）可以控制魔界历程碎片上/下左/右移动。",
            "大家辛苦了，拿到魔界历程了吗？",
            "恩，到手了哦。",
            "砰…胖虎跌到在地。",
            "魔界历程，我得到了。",
            "美夜子?!",
            "这东西一定要处理掉，对我们来说是碍事的东西。",
            "你不是美夜子，恶魔族的！",
            "对了，洞口的结界，恶魔族是无法进入的！",
            "太可恶了。居然是演戏啊。美夜子在哪儿啊！",
            "哈哈哈…要死的人是不需要知道的！",
            "轰…！",
            "迈秋沙夺取了魔界历程上半卷之后，用冰山将大雄等人封了起来。哆啦A梦用四季徽章解除了冰山，将大家救回到家中，发现了被变形的美夜子，经过对魔界历程下半卷的阅读，大家了解了打败魔王的办法，是众人决定前往魔界星。",

            "根据魔界历程所说，包围魔界星黑色火焰入口只有一个,在南极的火焰的裂口。只是不快速通过的话就会变成灰烬。",
            "啊？会变成灰烬？",
            "没错，所以我们要尽快通过这里。",

            "控制美夜子操纵飞毯进行游戏。",
            "终于安全到达了魔界星。",
            "恩。我们要尽快找到大魔王的城堡。",
            "这里好冷，冻死我了。","真冷啊。",
            "这里是魔界南极，所以比较寒冷。",
            "脑袋有种奇怪的感觉。",
            "大雄，别睡啊。",
            "玩家控制的人物有一个温度条，温度会不断下降，而游戏过程中有很多冷热相反霜，需要获得这些<冷热相反霜>来增加温度。",
            "由于美夜子受变形术的影响，体形变小，攻击范围降低。",
            "魔界冰山太多，有些地方结成了冰块，踩到之后会不受控制的滑行。",
            "<四季徽章>可以帮我们去掉路面上的冰块，恢复正常的道路。",
            "当前角色为哆啦A梦时，按数字键0可以切换技能，选择<四季徽章>道具时,按下导航确认键(或键盘5号键)可以将附近结冰的路面的冰融化掉。",
            "魔界星的所有怪物，跳跃踩的攻击方式无法对他造成伤害。这个怪物用我的<空气炮>和美夜子的魔法剑攻击可以对付，但是还有些怪物光靠这些还不行…",
            "<回射斗篷>！当怪物喷射火焰的时候，我们可以使用<回射斗篷>将他们的火焰反射回去。",
            "当哆啦A梦的道具是<回射斗篷>时,按下导航确认键(或键盘5号键)可以将敌人的火焰反射回去，<回射斗篷>持续时间不长，要注意把握好敌人火焰攻击的时机。",
            "这？！是结界吗？！这难不倒我的，看我的…",
            "当美夜子的魔法是<释放结界>时,按下导航确认键(或键盘5号键)可以将结界放逐掉。",
            "前方好象被堵住了，魔法<移形换位>可以将障碍物转移位置…",
            "当美夜子的魔法是<移形换位>时,按下导航确认键(或键盘5号键)可以将正前方特定障碍物转移位置。",
            "欢迎来到魔界星！",
            "不好，这位魔界头目拥有强大的魔法。大家小心应付。",
            "终于到大魔王城堡了，城堡戒备太森严了，我们要想个别的办法。",
            "那怎么才能进到里面呢？",
            "我这里有<鼹鼠手套>，我们可以钻洞到城堡里面去。",
            "太好了！",
            "关卡采用俯视视角，使用<鼹鼠手套>可以将路上的土块挖除，坚硬的墙壁是<鼹鼠手套>所挖除不了的，有些障碍物可以推动，需要通过地形配合<鼹鼠手套>来通过该路段，完全的通过则可以完成该小游戏。",
            "方向键上/下/左/右键（或键盘2/8/4/6号键）分别可以让哆啦A梦向四个方向移动。按下导航键确认键（或键盘5号键）可以使用<鼹鼠手套>。",
            "踩下哆啦A梦右边特殊的机关后，可以把地图中所有的障碍物恢复到原来位置。",
            "哆啦A梦一行人通过使用<盲点星>避开大魔王城堡里面的怪物，顺利的到达了关押满月牧师的房间，却意外的看到了魔界大魔王。",
            "地球人真能够来到这里呢。",
            "我们使用了<盲点星>，应该看不到的啊。",
            "哈哈！小把戏，全都给我看破了！",
            "大魔王，放弃侵略地球撤退吧。",
            "不可能，地球可是恶魔族花了几千年所盯上的猎物！",
            "那你觉悟吧！",
            "正当哆啦A梦等人准备用飞标对付大魔王的时候，他身边出现了数个幻影，将哆啦A梦等人团团围住。",
            "地球人受死吧！", "大家扔飞标！",
            "全是幻影，飞镖都打不到真身身上了。",
            "月光灯！用这个。",
            "在月光的照射下，大魔王幻影全都消灭了，大魔王也还原成了原形，并且节节后退。",
            "就是这个机会，大家一起！", "好！",
            "……………",
            "怎么会这样，明明击中了啊，为什么没有起到效果？？",
            "大家小心！赶快逃离此地！",
            "碍眼的虫子们，受死吧！",
            "大魔王突然使用了很强大的魔法，哆啦A梦等人被魔法弹出了城堡，众人决定暂时逃离此地。逃跑的路上，大雄不幸被怪发现，突然美夜子出现将大雄拉到隐蔽的地方，但由于怪物太多已经将其包围，美夜子决定保护大雄，让大雄先逃离…",
            "最终只有大雄和哆啦A梦逃脱了，他们两个决定回到从前来修改这一事件，但却遭到迈秋沙的追赶，魔法使他们变成石像，则出现了游戏开头一幕。哆啦A梦的妹妹多拉美因为担心哥哥，所以特地去查看哥哥的次元袋，因此发现并救活大雄和哆啦A梦，接着一起前往魔界星。",
            "在多拉美利用热气球引诱魔怪注意，哆啦A梦和大雄成功的救出了美夜子等人，大家都兴奋不已。但是却得知迈秋沙已经前往月亮的消息后，大家决定乘着飞毯去追赶迈秋沙。",
            "迈秋沙要把月亮的光给消灭掉，我们要赶快去阻止她！一旦月光被消灭的话，地球就没有任何保护了！",
            "明明是月球表面居然有这么强的魔力？",
            "等一下！",
            "纳尔尼亚迪斯长期以来让恶魔族痛苦的魔力终于可以消去了！",
            "住手！迈秋沙！", "妈…妈妈！？",
            "美夜子！那时候和恶魔交换契约，灵魂就被大魔王俘虏了，一直在他身边做恶魔。对不起，居然做了那种事情！但是只想救你而已！",
            "美夜子，只要你活着就…",
            "妈妈！妈妈！",
            "…魔界…魔界上空的红色之月就是大王大魔王的心脏！",
            "妈妈！！！！！！！！！！！",
            "美夜子的妈妈随风消失在星海中…",
            "美夜子…",
            "大家一起将魔王心脏给打掉！", "好!",
            "玩家控制大雄发射魔法飞镖，目标是大魔王身后的红月。但必须要通过多拉美的放大电筒射线让魔法飞镖变大，不然即使击中也不会有任何效果。飞镖击中大魔王不会对其造成伤害。","方向键左/右键（或键盘4/6号键）分别可以让大雄向左或向右移动，导航键确认键（或键盘5号键）则是发射出飞镖。一次只能发射一枚飞镖。",
            "成功了！", "不…不！不！！！",
            "随着大雄将飞镖击中了大魔王的心脏，魔界星和魔界怪物也随即消失掉，地球的威胁解除了，一切恢复了正常。",
            "大伙回到地球帮助美夜子重新建造家园，美夜子也慢慢的明白了她妈妈的用心，心情渐渐恢复起来。大雄和机器猫又回到往常一样的生活，地球再次恢复了和谐！",

    };
    /* One entry per line in dialogTexts: speaker name index, portrait image id, portrait frame, text color index */
    public static byte[][] dialogData = {
            {7,-1,0,1},{0,98,0,0},{1,106,0,0},{0,98,0,0},{1,106,2,0},
            {0,98,1,0},{1,106,1,0},{6,-1,0,1},{6,-1,0,1},{6,-1,0,1},
            {0,98,0,0},{0,98,0,0},{6,-1,0,1},{6,-1,0,1},{6,-1,0,1},
            {0,98,0,0},{0,98,0,0},{6,-1,0,1},{7,-1,0,1},{5,101,0,0},

            {8,-1,0,0},{5,101,0,0},{4,108,2,0},{5,101,1,0},{8,-1,0,0},
            {5,101,0,0},{1,106,0,0},{5,101,0,0},{8,-1,0,0},{5,101,0,0},

            {2,108,0,0},{0,98,0,0},{5,101,0,0},{0,98,0,0},{6,-1,0,1},
            {6,-1,0,1},{6,-1,0,1},{6,-1,0,1},{5,101,1,0},{7,-1,0,1},

            {7,-1,0,1},{5,101,1,0},{6,-1,0,1},{7,-1,0,1},{6,-1,0,1},
            {6,-1,0,1},{5,101,0,0},{2,108,0,0},{9,-1,0,0},{5,101,1,0},

            {0,98,0,0},{10,109,0,0},{1,106,2,0},{0,98,0,0},{1,106,2,0},
            {10,109,0,0},{9,-1,0,0},{7,-1,0,1},{5,104,0,0},{1,106,2,0},

            {5,104,0,0},{6,-1,0,1},{0,98,1,0},{5,104,0,0},{2,108,0,0},
            {4,108,2,0},{5,104,0,0},{1,106,0,0},{0,98,0,0},{6,-1,0,1},

            {6,-1,0,1},{0,98,0,0},{0,98,1,0},{6,-1,0,1},{0,98,0,0},{0,98,1,0},{6,-1,0,1},{5,104,0,0},{6,-1,0,1},{5,104,0,0},
            {6,-1,0,1},{12,-1, 0, 0},{5,104,2,0},{0,98,2,0},{4,108,2,0},{0,98,1,0},{3,108,1,0},{6,-1,0,1},{6,-1,0,1},{6,-1,0,1},

            {7,-1,0,1},{11,-11,0,0},{0,98,0,0},{11,-11,0,0},{5,104,0,0},{11,-11,0,0},{5,104,0,0},{7,-1,0,0},{11,-11,0,0},{0,98,0,0},
            {1,106,2,0},{3,108,1,0},{7,-1,0,0},{0,98,1,0},{8,-1,0,0},{8,-1,0,0},{0,98,2,0},{5,104,0,0},{11,-11,0,0},{7,-1,0,0},
            {7,-1,0,0},{7,-1,0,0},{5,101,0,0},{10,109,0,0},{5,101,0,0},{10,109,0,0},{5,101,0,0},{5,101,0,0}, {13,-12,0,0},{13,-12,1,0},{5,101,2,0},

            {13,-12,0,0},{5,101,2,0},{7,-1,0,0},{8,-1,0,0},{5,101,0,0},{8,-1,0,0},{6,-1,0,1},{6,-1,0,1},{1,106,1,0},{11,-11,0,0},
            {7,-1,0,0},{7,-1,0,0},
                  
    };

    /**
     * Characters revealed across the two visible lines, from 0 up to 2 * CHARS_PER_LINE = 22.
     */
    static byte textReveal;
    /**
     * Index of the first of the two lines on screen, counted in CHARS_PER_LINE-sized lines. A key
     * press moves it on by 2.
     */
    static int textPage = 0;
    /**
     * Line number read by drawDialog and the dialog key handler for both dialogTexts and
     * dialogData.
     */
    static short currentDialog;
    /**
     * Set by the dialog key handler once the last page is fully shown. drawDialog then leaves the
     * dialog and clears it.
     */
    static boolean textFinished = false;
    /**
     * Each dialog text is cut into lines of 11 characters, so a 30-character text spans (30 + 10)
     * / 11 = 3 lines.
     */
    static int CHARS_PER_LINE = 11;
    /**
     * Text colour by dialogData's fourth column; indexes 0 and 1 both give black, 2 gives red.
     */
    static int[] colorTable = {0,0,0xff1717};

    //number of cells across the screen width
    byte cellsAcross = 8;
    //delay before the next row starts growing
    byte spreadLimit = 1;
    /**
     * Square wipe geometry in the fields around here: cellPixels = 240 / 8 = 30, rowCount = 320 /
     * 30 + 1 = 11, and fallLimit = 11 * 1 + 30 / 2 + 2 = 28 frames of growth in row 0.
     * drawCircleWipe also uses the last entry of heights as its own frame counter.
     */
    byte gridMargin = 3;
    //pixel size of each cell
    int cellPixels = SCREEN_WIDTH/cellsAcross;
    //one extra row beyond the screen height

    int rowCount = SCREEN_HEIGHT/cellPixels + 1;
    //growth of the squares in each row
    int[] heights = new int[rowCount];
    //frame count after which the transition is complete
    int fallLimit = rowCount * spreadLimit + (cellPixels/2) + 2;

    /**
     * Every state change resets cursor, so menus open on the first entry and frame-counting states
     * start from 0.
     */
    public static void setState(byte newState) {
        cursor = 0;
        previousState = currentState;
        currentState = newState;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 								 Exit Display												   *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    private void drawExitMessage(Graphics graphics) {
        // Runs on every frame in STATE_EXIT. cursor counts the frames, and the MIDlet quits once
        // ++cursor reaches 11.
        String[] paragraph = {"正在退出游戏"};

        for(int i = 0; i < paragraph.length; i++)
            Painter.drawText((byte) 4, paragraph[i], SCREEN_WIDTH/2, 60 + i*20, Graphics.TOP | Graphics.HCENTER, 0xffffff,1);
        // Ten frames show the message before quitting, since setState left cursor at 0.
        if(++cursor > 10) GameMIDlet.quit();
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 								 Menu Background												   *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public void drawMenuBackground() {
        // Shared backdrop for the main and options menus, drawn at the camera so it follows any
        // translation set in paint().
        byte[] frames = {0,0,0,0,1,1,1,1};
        Painter.drawImage(76,MapCanvas.cameraX,MapCanvas.cameraY,20,(byte) 0,5);
        Painter.drawRect((byte) 1,MapCanvas.cameraX,MapCanvas.cameraY+SCREEN_HEIGHT,SCREEN_WIDTH,SCREEN_HEIGHT,true,36,0xd3f1ff,1);
        Painter.drawRect((byte) 1,MapCanvas.cameraX,MapCanvas.cameraY+SCREEN_HEIGHT,SCREEN_WIDTH,15,true,36,0x874c,5);
        // frames[tick % 8] is 0 for ticks 0 to 3 and 1 for ticks 4 to 7, so the 18-pixel strip
        // switches its source row every four frames.
        Painter.drawRegion(78,MapCanvas.cameraX, MapCanvas.cameraY+SCREEN_HEIGHT-15, 0, frames[tick%8]==0?0:18, SCREEN_WIDTH,18,36,(byte) 0,5);
    }

    /**
     * Six entries, 26 pixels apart from y = 88; the selected one (cursor == i) takes its label
     * from source column 53 and shifts 7 pixels left. For example, cursor 2 puts the selection
     * cursor at y = 38 + 2 * 26 + 50 = 140.
     */
    private void drawMainMenu(Graphics graphics) {
        // The camera is reset because drawMenuBackground and drawNavButtons position themselves
        // from the camera values.
        MapCanvas.setCamera(0, 0);
        drawMenuBackground();
        for (int i = 0; i < 6; i++) {
            Painter.drawRegion(80, SCREEN_WIDTH / 2 - (cursor == i ? 30 : 23), 38 + i * 26 + 50,
                    cursor == i ? 53 : 0, i * 15, 53, 15, 36, (byte) 0, 10);
            // The two 52-pixel halves of each button sit at x = 68 and x = 120, with the right
            // half drawn with transform flag 1. Source row 0 marks the selected entry and row 25
            // the others.
            Painter.drawRegion(77, 68, 42 + i * 26 + 50, 0, cursor == i ? 0 : 25, 52, 25, 36, (byte) 0, 8);
            Painter.drawRegion(77, 120, 42 + i * 26 + 50, 0, cursor == i ? 0 : 25, 52, 25, 36, (byte) 1, 8);
        }
        drawCursor(144, 38 + cursor * 26 + 50, 10);
        // Only the left soft key icon is drawn, because keyPressed also accepts the left soft key
        // as select on this menu.
        drawNavButtons(0, -1);
    }

    /**
     左下角和右下角的按键
     */
    public void drawNavButtons(int leftIndex, int rightIndex) {
        // Either index may be -1 to leave that corner empty; 0 and 1 pick the first or second
        // 18x11 frame of image 71. Both icons sit 1 pixel above the bottom edge of the camera
        // view.
        byte[][] arrowFrames = {{0, 0, 18, 11}, {18, 0, 18, 11}};

        if (leftIndex != -1) {
            Painter.drawImageFrame(71, MapCanvas.cameraX + 1, MapCanvas.cameraY  + SCREEN_HEIGHT -1,
                    arrowFrames[leftIndex], 36, (byte)0, 9999);
        }
        if (rightIndex != -1) {
            Painter.drawImageFrame(71, MapCanvas.cameraX + SCREEN_WIDTH - 21, MapCanvas.cameraY + SCREEN_HEIGHT -1,
                    arrowFrames[rightIndex], 36, (byte)0, 9999);
        }
    }

    /**
     菜单光标动画
     */
    private void drawCursor(int x, int y, int anchor) {
        // index[tick % 6] keeps each of the three 26x24 frames for two ticks, so the cursor
        // animation repeats every six frames.
        byte[] index = {0, 0, 1, 1, 2, 2};
        byte[][] cursorFrames = {{0, 0, 26, 24}, {26, 0, 26, 24}, {52, 0, 26, 24}};
        Painter.drawImageFrame(75, x, y, cursorFrames[index[tick % 6]], 36, (byte)0, anchor);
    }
    
    /**
     * 询问是否打开声音的画面
     */
    private void drawSoundPrompt(Graphics graphics) {
        // Shown once after loading. keyPressed maps the left soft key to sound on and the right
        // soft key to sound off, matching the two icons drawn here.
        fillScreen(graphics, 0x00000);

        String[] messages= {"要打开声音吗？"};
        Painter.drawText((byte) 4, messages[0], MapCanvas.cameraX + SCREEN_WIDTH/2, MapCanvas.cameraY + SCREEN_HEIGHT/2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
        drawNavButtons(0, 1);
    }

    /**
     *  游戏中按左软键弹出的选项菜单
     */
    private void drawOptionsMenu(Graphics graphics, int offsetX, int offsetY) {
        // Callers pass camera coordinates, because paint() has already translated the graphics by
        // minus the camera. The menu therefore lands on screen wherever the game camera stands.
        drawMenuBackground();
        // Rows of label strip 80 (15 pixels each) for the four in-game entries. Their order must
        // match cursor cases 0 to 3 in the STATE_OPTIONS key handler.
        byte[] labelRows = {0, 2, 3, 7};
        for (int i = 0; i < 4; i++) {
            Painter.drawRegion(80, offsetX + SCREEN_WIDTH / 2 - (cursor == i ? 26 : 23),
                    offsetY + (SCREEN_HEIGHT / 5)   + i * 26 + 50,
                    cursor == i ? 53 : 0, labelRows[i] * 15, 53, 15, 36, (byte) 0, 10);
            Painter.drawRegion(77, offsetX + SCREEN_WIDTH / 2 - 52,
                    offsetY + (SCREEN_HEIGHT / 5) + 4 + i * 26 + 50,
                    0, cursor == i ? 0 : 25, 52, 25, 36, (byte) 0, 8);
            Painter.drawRegion(77, offsetX + SCREEN_WIDTH / 2,
                    offsetY + (SCREEN_HEIGHT / 5) + 4 + i * 26 + 50,
                    0, cursor == i ? 0 : 25, 52, 25, 36, (byte) 1, 8);
        }
        drawCursor(offsetX + 37, offsetY + (SCREEN_HEIGHT / 5) + cursor * 26 + 50, 10);
        drawNavButtons(0, -1);
    }

    /**
     * let's you fill the screen with a selected color
     * @param Graphics graphics - the main rendering graphics you want to fill
     * @param int color - the color to fill with (format: RGB, e.g. 0xFF0000 for red)
     */
    public void fillScreen(Graphics graphics, int color) {
        // Fills at (0, 0) in the current coordinate system of graphics, so after a translate it
        // covers the translated area rather than the camera view.
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }   

    
    /**
     * Always shows dialog 52 through StageScene, with the camera at the origin.
     */
    private void drawStoryText() {
    	MapCanvas.setCamera(0, 0);
    	gameState.showDialog(52);
    	        
    }

    /**
     * Takes angle % 360 and mirrors it around 90 or 270 degrees to pick an entry. For example, 30
     * gives 9 - 60 / 10 = 3, which is 500; 200 gives 9 - 70 / 10 = 2, which is -342. The angle
     * must be non-negative, because Java's % keeps the sign and a negative result would index
     * below the table.
     */
    public int sinValue(int angle) {
        if (180 - (angle % 360) >=0)
            return sinTable[9 - Math.abs(90 - (angle % 360)) / 10 ];
        else
            return sinTable[9 - Math.abs(270 - (angle % 360)) / 10 ] * -1;
    }

    /**
     * Handles 90 to 270 degrees (both ends excluded) as the negative half, and the rest as the
     * positive half. For example, 60 gives sinTable[3] = 500, 120 gives -sinTable[3] = -500, 200
     * gives -sinTable[9 - 20 / 10] = -940, and 300 gives sinTable[30 / 10] = 500.
     */
    public int cosValue(int angle) {
        if (90 - (angle % 360) < 0 && angle % 360 - 270 < 0) {
            if (180 - (angle % 360) >=0)
                return sinTable[(angle % 360 - 90) / 10] * -1;
            else
                return sinTable[9 - (angle % 360) % 90 / 10] * -1;
        } else {
            if (90 - (angle % 360) >=0)
                return sinTable[9 - (angle % 360) / 10];
            else
                return sinTable[(angle % 360) % 90 / 10];
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 								 Loading Sequence												*
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private void drawBackground() {
        // Full-screen image 84, anchored at top-left (20 = TOP | LEFT).
        Painter.drawImage(84,0,0,20,(byte) 0,5);
    }
    /**
     * cursor counts frames. For the first 13 frames image 51 slides right through the offsets
     * table, and after that it stays at x = 32.
     */
    private void drawLoadingBar(Graphics graphics) {
        drawBackground();
        short[] offsets = {-176, -160, -135, -118, -101, -84, -67, -50, -33, -15, 0, 15, 32};
        // Clamping to the last index holds the image at its end position once cursor passes 12.
        int index = Math.min(cursor, offsets.length - 1);

        Painter.drawImage(51, offsets[index], 290, 36, (byte) 0, 5);

        // The prompt appears only after the slide ends, and skipping it when cursor % 4 == 0 makes
        // it blink. The STATE_TITLE key handler already accepts keys from cursor 8, before the
        // prompt is shown.
        if (cursor >= offsets.length) {
            if (cursor % 4 != 0)
                Painter.drawBorderedText((byte) 4, "按任意键继续", SCREEN_WIDTH / 2, 20, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xff0000, 50);
        }
        cursor++;
    }
    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

     * 												UPDATE SEQUENCE														*

     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private void updateIntroState(Graphics graphics, int state) {
        // Advances the intro and loading states one frame per call. Each case increments cursor
        // and, when its frame budget runs out, calls keyPressed(KEY_0) so that the key handler
        // performs the same transition a real key press would.
        switch (state) {

            case STATE_LOADING:
            	// cursor is tested before it is incremented, so the reset runs on the second call
            	// and the loading on the third.
            	if (cursor == 1) {
            		gameState.stageId = 0;
            		gameState.score = 0;
                }
                if (cursor == 2) {
                	Painter.loadImage(84);
                	Painter.loadImage(51);
                	Painter.loadImage(76);
                	Painter.loadImage(80);
                	Painter.loadImage(77);

                	// Reading the save here sets hasSave, the stage id and health before the main
                	// menu's Continue entry can look at them.
                	loadGame();
                    
                }

                // Nine black frames, after which keyPressed moves on to the sound prompt, since
                // its cursor >= 5 test then passes.
                if (++cursor < 10) {
                    fillScreen(graphics, 0x000000);
                } else keyPressed(KEY_0);
                return;
            case STATE_INTRO_1:
                // Fourteen frames. Image 15 slides left by 15 pixels per frame until frame 6, then
                // holds at x = 115. For example, cursor 1 puts it at 83 + 5 * 15 + 32 = 190.
                if (++cursor < 15) {
                    fillScreen(graphics, 0xffffff);
                    Painter.drawImage(81, 57, 75,20,(byte) 0,20);
                    Painter.drawImage(113,37,164,20,(byte) 0,20);
                    Painter.drawImage(15,cursor>=6?115:83 + (6 - cursor) * 15 + 32,165,20,(byte) 0,20);
                } else  keyPressed(KEY_0);

                return;
            case STATE_INTRO_2:
                // Seven frames of the two-logo screen.
                if (++cursor < 8) {
                    fillScreen(graphics, 0xffffff);
                    Painter.drawImage(81, 57, 75,20,(byte) 0,20);
                    Painter.drawImage(113,37,164,20,(byte) 0,20);
                } else  keyPressed(KEY_0);
                return;
            case STATE_INTRO_3:
                // Four frames of the first logo alone.
                if (++cursor < 5) {
                    fillScreen(graphics, 0xffffff);
                    Painter.drawImage(81, 57, 75,20,(byte) 0,20);
                } else keyPressed(KEY_0);
                return;
        }
    }




    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

     * 												PAINT SEQUENCE														*

     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    protected void paint(Graphics graphics) {
        // Sets the font on every frame, because the platform may hand paint() a Graphics object
        // with default settings.
        graphics.setFont(smallFont);
        // tick advances before drawing, so every animation in this frame sees the new value.
        tick++;
        // States with no case here (for example STATE_CHAPTER) draw nothing, but the sprite queue
        // is still flushed.
        switch (currentState) {
            // updateIntroState has no case for STATE_INTRO_CHAIN, so that call does nothing, and
            // without a break execution continues into the STATE_INTRO_3 handling.
            case STATE_INTRO_CHAIN:
                updateIntroState(graphics, STATE_INTRO_CHAIN);
            case STATE_INTRO_3:
                updateIntroState(graphics, STATE_INTRO_3);
                break;

            case STATE_INTRO_2:
                updateIntroState(graphics,STATE_INTRO_2);
                break;
            case STATE_INTRO_1:
                updateIntroState(graphics, STATE_INTRO_1);
                break;
            case STATE_TITLE:
                fillScreen(graphics,0);
                drawLoadingBar(graphics);
                break;
            case STATE_STAGE_LOADING:
                fillScreen(graphics,0);
                drawStageLoading(graphics);
                break;
            case STATE_MAIN_MENU:
                fillScreen(graphics,0);
                drawMainMenu(graphics);
                break;


            // The translate lets drawing code that adds the camera position land in screen space
            // while the game camera is away from the origin.
            case STATE_OPTIONS:
                graphics.translate(-MapCanvas.cameraX, -MapCanvas.cameraY);
                drawOptionsMenu(graphics,MapCanvas.cameraX, MapCanvas.cameraY);
                break;

            case STATE_SOUND_TOGGLE:
                graphics.translate(-MapCanvas.cameraX, -MapCanvas.cameraY);
                drawSoundSettings(graphics);
                break;

            case STATE_HELP:
                graphics.translate(-MapCanvas.cameraX, -MapCanvas.cameraY);
                drawHelpList(graphics,MapCanvas.cameraX, MapCanvas.cameraY);
                break;

            case STATE_CREDITS:
                fillScreen(graphics,0);
                drawCreditsList(graphics);
                break;
            // StageScene advances the simulation before painting, so a paused game neither moves
            // nor repaints its world.
            case STATE_GAME:
                gameState.updateFrame();
                gameState.paint(graphics);
                // needsRepaint is set by showNotify. It lets one game frame be drawn after a
                // resume before the pause screen returns. Assigning currentState directly keeps
                // cursor and previousState unchanged.
                if (needsRepaint) currentState = STATE_PAUSE;
                break;
            case STATE_EMPTY:
                fillScreen(graphics,0);
                drawEmpty(graphics);
                break;
            case STATE_PAUSE:
                // The text is drawn straight on graphics rather than through Painter's queue, and
                // the flag is cleared so the next resume starts clean.
                graphics.setColor(0xffffff);
                graphics.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
                needsRepaint = false;
                break;
            case STATE_STAGE_DIALOG:
                // A scripted dialog draws the stage intro screen behind it; any other dialog draws
                // over the live game scene.
                if (inDialog) drawStageIntro(graphics);
                else {
                    gameState.paint(graphics);
                }
                // y is the bottom of the camera view, and drawDialog places the box, name and text
                // relative to that bottom edge.
                drawDialog(graphics,MapCanvas.cameraX, MapCanvas.cameraY + SCREEN_HEIGHT,1);
                break;

            // Roles and enemies keep updating underneath while the circle wipe opens over the new
            // stage.
            case STATE_OPENING_WIPE:				
                gameState.paint(graphics);
                gameState.updateRoles();
                gameState.updateEnemies();
                drawCircleWipe(graphics);
                break;

            case STATE_CLOSING_WIPE:
                drawSquareWipe(graphics);
                break;

            // The title banner is queued first, but layers decide the final order when
            // flushSprites sorts the queue.
            case STATE_STAGE_TITLE:
                drawTransition(graphics);
                gameState.paint(graphics);
                gameState.updateEnemies();
                break;
            case STATE_CUTSCENE_D:
                fillScreen(graphics,0x000000);
                drawStoryText();
                break;
            case STATE_EXIT:
                fillScreen(graphics,0x000000);
                drawExitMessage(graphics);
                break;
            // updateIntroState fills the screen and counts frames; the two lines of text are
            // queued on top at layer 1.
            case STATE_LOADING:
                updateIntroState(graphics,STATE_LOADING);
                final String[] message = {"加载中","请稍侯"};
                for(int i = 0; i < message.length; i++)
                    Painter.drawText((byte) 4, message[i], SCREEN_WIDTH/2, 160+fontHeight/2 + i*20, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 1);

                break;

            case STATE_RETURN_TO_MENU:
                fillScreen(graphics, 0x000000);
                drawReturnMenu(graphics);
                break;
            case STATE_SOUND_PROMPT:
            	drawSoundPrompt(graphics);
                break;
            // Tile moves and the reshuffle key are handled in the STATE_PUZZLE key handler.
            case STATE_PUZZLE:
                gameState.drawPuzzle(graphics, MapCanvas.cameraX, MapCanvas.cameraY);
                break;

            case STATE_PUZZLE_SHUFFLE:
                // One shuffle step per frame, so the shuffle animates over several frames before
                // drawing.
                gameState.shufflePuzzleStep();
                
                gameState.drawPuzzle(graphics, MapCanvas.cameraX, MapCanvas.cameraY);
                break;
            case STATE_PUZZLE_REVEAL:
                gameState.drawPuzzleReveal();
                break;
            case STATE_STAGE_SCRIPT:
                drawStageIntro(graphics);
                // stageId 0 has no script and only shows the stage intro. For other stages,
                // dialogIndex walks the stageScripts row, and drawDialog advances it after each
                // line finishes.
                if (gameState.stageId != 0){
                    if (dialogIndex >= stageScripts[gameState.stageId].length) {
                        endStageScript();
                        return;
                    }
                    // A -1 entry in stageScripts is passed through to showDialog like any other
                    // number.
                    gameState.showDialog(stageScripts[gameState.stageId][dialogIndex]);
                }
                break;
            case STATE_PUZZLE_SOLVED:
                gameState.drawPuzzleSolved();
                break;
            case STATE_PUZZLE_PICTURE:
                gameState.drawPuzzlePicture();
                break;
            default:
        }
        // Runs last on every frame whatever the state, so the queue is empty when the next frame
        // starts.
        flushSprites(graphics);

    }
    /**
     * Ends the stage's script, at its last line or skipped with 0: stage 18 returns to the main menu
     * through STATE_RETURN_TO_MENU, every other stage goes on to loading (STATE_STAGE_LOADING).
     */
    private void endStageScript() {
        setState(gameState.stageId != 18 ? STATE_STAGE_LOADING : STATE_RETURN_TO_MENU);
        // Clearing inDialog makes later dialogs return to play and paint the game behind them.
        inDialog = false;
        dialogIndex = 0;
    }

    /**
     * Runs the title banner each frame. On the frame it finishes, it switches to play; stages 5,
     * 6, 8 and 9 first put the active player into action 5.
     */
    private void drawTransition(Graphics graphics) {
        if (drawTitleBanner(graphics)) {
            switch (gameState.stageId) {
                case 5:
                case 6:
                case 8:
                case 9:
                    gameState.players[StageScene.activePlayer].setAction((byte) 5);
                    break;
            }
            setState(STATE_GAME);
        }
    }
    private void drawEmpty(Graphics graphics) {
    }
    /**
     * Width is timer * 240 / 5, so a timer of 5 spans the screen and a timer of 2 gives 96 pixels.
     */
    private void drawTimerBar(Graphics graphics) {
        Painter.drawRect((byte) 1,MapCanvas.cameraX,MapCanvas.cameraY+SCREEN_HEIGHT/2+20,
                gameState.timer*SCREEN_WIDTH/5,2,true,36,0xff00,9000);
    }

    /**
     * Draws the loading animation from StageScene.loadStep, which runs 0 to 41, and polls
     * updateLoading(), which decides when loading is done.
     */
    private void drawStageLoading(Graphics graphics) {
        MapCanvas.setCamera(0, 0);

        byte[][] role1Frames = { {0, 0, 39, 41}, {39, 1, 29, 40}, {69,0, 43, 41} };
        byte[][] role2Frames = { {0, 0, 17, 19}, {18, 0, 18, 20}, {37,0, 17, 19} };
        // Row 0 gives the sprite frame for loadStep % 4 (1, 0, 1, 2), and row 1 a small x jitter
        // added on top of the 6 pixels per step.
        short[][] role1Offsets = { {1, 0, 1, 2}, {0, -1, 0, -1} };
        short[][] role2Offsets = { {1, 0, 1, 2}, {0, 1, 0, 1} };

        MapCanvas.setCamera(0, 0);


        // The two sprites walk right 6 pixels per step, the second starting 31 pixels behind the
        // first.
        if (gameState.loadStep < 42) {
            int[] gradientColors = {16766780, 16759075, 16777215, 14117888, 15765248, 16759075, 16766780,
                    15138686, 10368256 };
            Painter.drawImageFrame(72, MapCanvas.cameraX - 30+gameState.loadStep * 6 + role1Offsets[1][gameState.loadStep % 4],
                    MapCanvas.cameraY + 150 + 50,
                    role1Frames[role1Offsets[0][gameState.loadStep % 4]], 36, (byte) 0, 100);
            Painter.drawImageFrame(73, MapCanvas.cameraX - 61 + gameState.loadStep * 6 + role2Offsets[1][gameState.loadStep % 4],
                    MapCanvas.cameraY + 150 + 50,
                    role2Frames[role2Offsets[0][gameState.loadStep % 4]], 36, (byte) 0, 100);


            //Paints the bar
            Painter.drawRect((byte) 1,MapCanvas.cameraX ,MapCanvas.cameraY + 162
                    +50 , SCREEN_WIDTH, 9, true, 36, 2501435, 100);
            // Two dark fills form the empty bar behind the progress rows drawn next.
            Painter.drawRect((byte) 1,MapCanvas.cameraX + 1, MapCanvas.cameraY + 161
                    +50, SCREEN_WIDTH-2, 7, true, 36, 4936035, 110);

            // Nine 1-pixel rows stacked upward from y = 212, coloured from the end of
            // gradientColors toward its start. Progress width is 240 * loadStep / 41, so step 20
            // gives 117 pixels.
            for (int i = 0; i < 9; i++) {
                Painter.drawRect((byte) 1, MapCanvas.cameraX ,
                        MapCanvas.cameraY + 162 - i + 50,
                        SCREEN_WIDTH * gameState.loadStep/41, 1, true, 36,
                        gradientColors[8-i],120 );

            }
        }
        // When the stage finishes loading, stage 7 opens with its own screen (STATE_PUZZLE_REVEAL).
        // Other stages centre the camera on the active player and start the opening circle wipe
        // (STATE_OPENING_WIPE).
        if (gameState.updateLoading() ) {
            // loadStep is set to 0 again at the end of this block, ready for the next stage load.
            gameState.loadStep = 42;

            if (gameState.stageId == 7) {
                setState(STATE_PUZZLE_REVEAL);

            } else {
                //positions the camera on the player when the stage begins
                MapCanvas.cameraX = gameState.camera.clampX((gameState.players[StageScene.activePlayer].x +12));
                MapCanvas.cameraY = gameState.camera.clampY(gameState.players[StageScene.activePlayer].y);


                setState(STATE_OPENING_WIPE);
            }
            gameState.loadStep = 0;
        }
    }

    byte bannerFrame = 0;
    /**
     * Slides the stage title across a 20-pixel strip at mid-screen, one titleOffsets entry per
     * call: in from the right, eight frames at centre, then out to the left. It returns true on
     * the fourteenth call and resets bannerFrame so the next stage starts from the right again.
     */
    public boolean drawTitleBanner(Graphics graphics) {
        short[] titleOffsets = {140,90,40,0,0,0,0,0,0,0,0,-40,-90,-140 };
        Painter.drawRect((byte) 1,MapCanvas.cameraX,
                MapCanvas.cameraY  + SCREEN_HEIGHT / 2 -10, SCREEN_WIDTH, 20, true,20,0x59512a,5001);
        Painter.drawText((byte) 4,gameState.camera.title,MapCanvas.cameraX+SCREEN_WIDTH/2 + titleOffsets[bannerFrame],
                MapCanvas.cameraY +SCREEN_HEIGHT / 2 - 10, Graphics.TOP | Graphics.HCENTER, 0xffffff,5002);
        if (++bannerFrame >= titleOffsets.length ) {
            bannerFrame = 0;
            return true;
        }
        return false;
    }

    /*
     *
     *          Loads dialog texts from a resource in the jar
     */
    public static void loadTexts(String textResource) {
        // The leading "/" makes the lookup relative to the root of the jar.
        InputStream in = new String().getClass().getResourceAsStream("/" + textResource);
        DataInputStream textFile = new DataInputStream(in);
        // dialogTexts is cleared first. If the very first read fails, for example because the
        // resource is absent and the stream is null, the exception is printed and dialogTexts
        // stays null.
        dialogTexts = null;
        try {
            short i = 0;
            // The resource starts with a big-endian short count of texts. Each text then follows
            // as a short byte length and that many UTF-8 bytes.
            short textCount = textFile.readShort();
            dialogTexts = new String[textCount];
            while (i < textCount) {
                // A length above 32767 reads as negative, and the array allocation throws into the
                // catch below, leaving the later entries null.
                byte[] buffer = new byte[textFile.readShort()];
                textFile.readFully(buffer);
                dialogTexts[i] = new String(buffer, "UTF-8");
                i++;
            }

            textFile.close();
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Tiles image 115 in 48-pixel squares from the camera origin: 240 / 48 + 1 = 6 columns and 320
     * / 48 + 1 = 7 rows, so the last row and column run past the screen edge.
     */
    public void drawGrid() {
        int cols = (SCREEN_WIDTH / 48) + 1;
        int rows = (SCREEN_HEIGHT / 48)+1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Painter.drawImage(115,
                        MapCanvas.cameraX + col * 48 ,
                        MapCanvas.cameraY + row * 48 ,
                        20,(byte) 0, 0);
            }
        }
    }
    /**
     * Backdrop for scripted dialog. Setting inDialog here is what makes drawDialog and the dialog
     * key handler treat the running dialog as part of a stage script.
     */
    public void drawStageIntro(Graphics graphics){
        MapCanvas.setCamera(0, 0);
        inDialog=true;
        drawGrid();
        int hint = -1;
        // hint is an image id for the stages listed; -1 means the stage shows text title lines
        // instead of an image.
        switch (gameState.stageId){
            case 0:
                hint=-1;
                break;
            case 1:
                hint=48;
                break;
            case 2:
                hint=49;
                break;
            case 4:
                hint=50;
                break;
            case 15:
                hint=-17;
                break;
            case 18:
                hint=-19;
                break;
        }

        // Tells the player that 0 ends the script; the STATE_STAGE_DIALOG and STATE_STAGE_SCRIPT
        // key handlers both route 0 to endStageScript.
        Painter.drawBorderedText((byte) 4, "按下0号键跳过",SCREEN_WIDTH/2 ,5,Graphics.TOP | Graphics.HCENTER, 16711680, 0xffffff, 10);
        // Title text exists only for stages 0, 7, 8, 10, 13, 14 and 17; lines are 20 pixels apart
        // from y = 120.
        if (hint==-1){
            String[] titleLines = null;
            switch (gameState.stageId) {
                case 0:
                    titleLines = new String[]{
                            "欢迎来到魔法世界", "新手教学关卡"};
                    break;
                case 10:
                    titleLines = new String[]{"穿越魔界冰山"};
                    break;
                case 7:
                    titleLines = new String[]{"小游戏",
                            "读解魔界历程"};
                    break;
                case 8:
                    titleLines = new String[]{"突入魔界星"};
                    break;
                case 14:
                    titleLines = new String[]{"潜入魔王城堡"};
                    break;
                case 13:
                    titleLines = new String[]{"进军魔王城堡"};
                    break;
                case 17:
                    titleLines = new String[]{"小游戏","瞄准魔王心脏"};
                    break;
            }
            for (int i = 0; i < titleLines.length; i++){
                Painter.drawBorderedText((byte) 4, titleLines[i], 120, 120 + i * 20, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff,10);
            }
            return;
        }
        // Drawn top-left at (60, 70) on layer 10, the same layer as the grid and skip text.
        Painter.drawImage(hint,60,70,20,(byte) 0,10);

    }
    /**
     * Returns the {x, y, width, height} source rectangle of one portrait frame, chosen by image id
     * and frame number. frame must exist for that id: 0 to 2 for most portraits, only 0 for 109
     * and -11, and 0 to 1 for -12. An id with no case gives a zeroed 4-byte array.
     */
    private byte[] getPortraitFrame(int imageId, int frame) {

        byte[] frameData = new byte[4];

        byte[][] doraFrames = { {0, 0, 48, 43}, {48, 0, 47, 43}, {95, 0, 47, 43} };
        byte[][] smallMeiyeziFrames = { {0, 0, 35, 43}, {35, 0, 35, 43}, {70, 0, 43, 43} };
        byte[][] meiyeziFrames = { {0, 0, 42, 50}, {42, 0, 40, 50}, {82, 0, 49, 50} };
        byte[][] daxiongFrames = { {0, 0, 40, 50}, {40, 0, 44, 50}, {84, 0, 41, 50} };
        byte[][] friendsFrames = { {0, 0, 57, 46}, {57, 0, 39, 46}, {96, 0, 41, 46} };
        byte[][] maiqiushaFrames = { {0, 0, 74, 66} };
        byte[][] demonKingFrames = { {0, 0, 70, 49} };
        byte[][] meiyeziMotherFrames={{0,0,47,57},{47,0,47,57}};


        switch (imageId) {
            case 98: frameData = doraFrames[frame];break;
            case 104: frameData = smallMeiyeziFrames[frame];break;
            case 101: frameData = meiyeziFrames[frame];break;
            case 106: frameData = daxiongFrames[frame];break;
            case 108: frameData = friendsFrames[frame];break;
            case 109: frameData = maiqiushaFrames[frame];break;
            case -11: frameData = demonKingFrames[frame];break;
            case -12: frameData = meiyeziMotherFrames[frame];break;
        }
        return frameData;
    }

    /*
     		drawDialog
     [Mục đích chính]
     *    Điều khiển quá trình hiển thị hội thoại:
     *    - Hiện dần nội dung câu thoại trên hai dòng, mỗi dòng CHARS_PER_LINE ký tự.
     *    - Lấy dữ liệu nhân vật từ dialogData[] để vẽ ảnh đại diện, tên và màu chữ.
     *    - Khi câu thoại kết thúc thì chuyển sang câu tiếp theo hoặc quay lại trò chơi.
     *
     ************************************************************************************/
    private void drawDialog(Graphics graphics, int x, int y, int maxCursor) {

        // Nothing is drawn while cursor < maxCursor, so the first frame after setState (cursor 0)
        // only resets the reveal. With maxCursor 1 the text starts on the second frame.
        if (!textFinished) {
            if (cursor < maxCursor) {
                textReveal = 0;
            } else {
                // Adds one character per frame up to 22, the capacity of the two visible lines.
                textReveal = (byte )Math.min(++textReveal, (CHARS_PER_LINE)*2);
                int totalLength = dialogTexts[currentDialog].length();

                // A portrait id of -1 in dialogData means the line is shown without a portrait.
                if(dialogData[currentDialog][1] != -1) {
                    drawPortrait(x + 5, y - 77, currentDialog);
                }
                drawDialogBox(graphics, x, y, 70);


                // Speaker name goes at y - 61 and the two text lines at y - 39 and y - 17, all
                // measured up from the bottom edge passed in as y.
                Painter.drawBorderedText((byte) 4, speakerNames[dialogData[currentDialog][0]],x + 20, y - 61 + fontHeight / 2, Graphics.BOTTOM | Graphics.LEFT, 0xa1a1a1, 0xff0000, 5001);

                graphics.setFont(smallFont);

                // The first visible line covers characters textPage * 11 up to at most textPage *
                // 11 + 11, clamped to the text length. For example, a 25-character text on page 2
                // shows characters 22 to 24.
                Painter.drawBorderedText((byte) 4, dialogTexts[currentDialog].substring(Math.min(textPage * CHARS_PER_LINE, totalLength),
                        Math.min(totalLength, textPage * CHARS_PER_LINE + Math.min(textReveal, CHARS_PER_LINE))),
                        x + 20, y - 39 + fontHeight / 2, Graphics.BOTTOM | Graphics.LEFT, 0xa1a1a1, colorTable[dialogData[currentDialog][3]], 5001);
                // The second line appears once the first is fully revealed, and only if the text
                // has a line after textPage. A 25-character text has (25 + 10) / 11 = 3 lines, so
                // the second line shows for textPage 0 but not for textPage 2.
                if (textReveal >= CHARS_PER_LINE && textPage < ((dialogTexts[currentDialog].toCharArray().length + CHARS_PER_LINE - 1)  /  CHARS_PER_LINE) - 1 ){
                    Painter.drawBorderedText((byte) 4, dialogTexts[currentDialog].substring(Math.min((textPage+1) * CHARS_PER_LINE, totalLength),
                            Math.min(totalLength, ((textPage+1) * CHARS_PER_LINE) + Math.min(textReveal - CHARS_PER_LINE, CHARS_PER_LINE))),
                            x + 20, y - 17 + fontHeight/2, Graphics.BOTTOM | Graphics.LEFT, 0xa1a1a1, colorTable[dialogData[currentDialog][3]], 5001);
                }
            }
        } else {
            // After the player finishes a line, scripted dialogs go back to STATE_STAGE_SCRIPT to fetch
            // the next script entry. Other dialogs return to play.
            if (cursor >= maxCursor) {
                // The key handler zeroes cursor when it sets textFinished, so this exit waits one
                // frame, until cursor is back at 1.
                if (inDialog) {
                    setState(STATE_STAGE_SCRIPT); dialogIndex++;
                }
                else setState(STATE_GAME);
                // Clearing the finish flag and page here means the next dialog line starts from
                // its first page.
                textFinished = false;

                textPage=0;
            }
        }
        // Once past 10, cursor drops back to 5, so it cycles 5 to 11 and the key handler's cursor
        // > 4 test keeps passing for the rest of the dialog.
        cursor = (cursor > 10 ? 5 : cursor + 1 );
    }

    /**
     * Reads the image id and frame for the line from dialogData, columns 1 and 2, and draws that
     * frame anchored bottom-left on layer 5000.
     */
    public  void drawPortrait(int x, int y, int dialog) {
        Painter.drawImageFrame(dialogData[dialog][1],x,y,getPortraitFrame(dialogData[dialog][1],dialogData[dialog][2]),36,(byte) 0,5000);
    }
    /**
     * Closes a stage by growing black squares row by row over the screen, and then decides where
     * play goes next. heights[r] is the half-size of the squares in row r. Each row starts one
     * frame after the row above, so with the sizes at the class fields, row 10 covers its 30-pixel
     * cells when row 0 is at 25, and the wipe ends when row 0 reaches 28.
     */
    private void drawSquareWipe(Graphics graphics) {
        // Gameplay is halted and the dialog counters are cleared so the next stage script starts
        // at its first entry.
        this.gameState.playing = false;
        textReveal = 0;
        dialogIndex = 0;
        //offsets camera so the wipe starts from top instead of off-screen
        graphics.translate(-MapCanvas.cameraX, - MapCanvas.cameraY);

        // Each square is min(2*height, 30) wide and stays centred in its 30 px cell.
        if (heights[0] < fallLimit) {
            // A square is min(2 * h, 30) wide and centred in its cell. For h = 10 in column 0 and
            // row 0 it spans x = 15 - 10 = 5 to 25.
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < cellsAcross; col++) {
                    //draws rect from top left (x,y,width,height)

                    Painter.drawRect((byte) 1,
                            MapCanvas.cameraX + cellPixels/2 + (col * cellPixels) - (heights[row] > (cellPixels / 2) ? (cellPixels / 2) : heights[row]),
                            MapCanvas.cameraY + cellPixels/2 + (row * cellPixels) - (heights[row] > (cellPixels / 2) ? (cellPixels / 2) : heights[row]),
                            (heights[row]) * 2 > cellPixels ? cellPixels : (heights[row]) * 2, (heights[row]) * 2 > cellPixels ? cellPixels : (heights[row]) * 2, true,20, 0, 500);

                }
            }
        } else {
            // Stage 7 moves on to the next stage without a save. Otherwise an active player with hp
            // <= 0 (the last life lost) and a finished final stage both return to the menu. Any
            // other outcome advances the stage and saves it.
            if (gameState.stageId == 7) {
                // stageId 7 is followed by stage 8, which has a script row, so it goes to
                // STATE_STAGE_SCRIPT rather than loading.
                gameState.stageId++;
                setState(STATE_STAGE_SCRIPT);
            } else {
                // lose stage
                if (gameState.players[StageScene.activePlayer].hp<=0) {
                    // Player hp is checked before the finished flag, so a stage that ends with the
                    // player at hp <= 0 returns to the menu without a save.
                    setState(STATE_RETURN_TO_MENU);				
                    // win last BOSS stage
                } else if(StageScene.finished == true){	
                    setState(STATE_RETURN_TO_MENU);	
                    // won a stage
                }else {
                    gameState.stageId++;
                    // These ids are exactly the stages after 0 whose stageScripts row is {-1}, so
                    // they skip the script state and go straight to loading. This list must stay
                    // the same as the Continue list in keyPressed.
                    if (gameState.stageId == 3 || gameState.stageId == 5 || gameState.stageId == 6
                            || gameState.stageId == 9 || gameState.stageId == 11 || gameState.stageId == 12 || gameState.stageId == 16) {
                        setState(STATE_STAGE_LOADING);
                    } else setState(STATE_STAGE_SCRIPT);

                    // The save stores the already incremented stageId, so Continue resumes at the
                    // stage not yet played. Any failure while saving is dropped and play
                    // continues.
                    try { 
                        //records the stage the player reached
                        saveGame();
                    } catch (Exception ignored) {}

                }
            }
            // Rows are zeroed before the next wipe; the increment below leaves row 0 at 1.
            for (int row = 0; row < rowCount; row++) {
                heights[row] = 0;
            }

        }
        // Runs on every frame, including the final one. Row r + 1 grows only after row r passes
        // spreadLimit, which gives the one-frame stagger between rows.
        heights[0]++;
        for (int row = 0; row < heights.length - 1; row++) {
            if (heights[row] > spreadLimit) {
                heights[row + 1]++;
            }
        }
    }

    /**
     * Uses the last entry of heights as a frame counter from 0 to 9. On each frame four filled
     * 400-pixel arcs centred on the screen, one starting at each multiple of 90 degrees, sweep (10
     * - n) * 9 degrees: a full black circle at n = 0, and 45 degrees each at n = 5. This opens the
     * view like a fan.
     */
    private void drawCircleWipe(Graphics graphics) {
        if (heights[heights.length - 1]<10) {
            for(int i=0; i<4; i++)
                Painter.drawArc((byte) 2,MapCanvas.cameraX-200 + SCREEN_WIDTH/2, MapCanvas.cameraY -200 + SCREEN_HEIGHT/2,
                        400, 400,i*90, (10-heights[heights.length - 1])*9, true, 20 , 0, 9999);
        } else {
            // After ten frames the stage title banner starts, and the stage's music starts too if
            // sound is on.
            setState(STATE_STAGE_TITLE);
            heights[heights.length - 1] = 0;
            if (soundOn) {
                playStageMusic();
            }
        }
        heights[heights.length - 1]++;
    }
    /**
     * Set by keyPressed and cleared by keyReleased, giving the current press state to code that
     * reads it.
     */
    static boolean keyHeld;
    /**
     * Computed by the help and credits screens as they draw, and used by their key handlers to
     * bound cursor.
     */
    private int pageCount;
    /**
     * Set by showNotify when resuming from pause; read and cleared through the STATE_GAME and
     * STATE_PAUSE paint cases.
     */
    boolean needsRepaint = false;

    private void drawCreditsList(Graphics graphics) {

        final String[] creditLines = {

                "《哆啦A梦大雄的奇",
                "幻大冒险》的名称",
                "及所有相关的人物、",
                "道具、图标等设计的", "著作权均为",
                "EXAMPLE RIGHTS INC.", "所有。",
                "中国大陆地区由广州",
                "示例公司独家发行", "Power by EXAMPLESOFT",
                "客服电话：","000-00000000",
                "客服Email:","help@support.example",
               "开发：示例工作室"

        };
        pageCount = ((creditLines.length-1) / MAX_LINE) + 1;
        // Any cursor outside 0 to pageCount - 1 is wrapped back into range, for example -1 becomes
        // 1 with two pages. This matters because cursor is shared with other states.
        cursor = (cursor >= pageCount) || (cursor<0) ? (cursor + pageCount) % pageCount:cursor;
        int pageIndex =  cursor*MAX_LINE;
        Painter.drawRegion(80,93,5,53,60,53,15,20,(byte) 0,10);
        drawGrid();
        Painter.drawRect((byte) 1,0,25,SCREEN_WIDTH,1,true,20,0xff0000,10);
        for( int i=0; i < MAX_LINE && pageIndex+i < creditLines.length; i++)
            Painter.drawText((byte) 4, creditLines[pageIndex+i], 120, (30) + i*19, Graphics.TOP | Graphics.HCENTER, 0xffffff,10);
        // The << and >> markers appear only when there is a previous or next page, and blink
        // between white and red on tick parity.
        if (cursor!=0) Painter.drawText((byte) 4, "<<", 119 , 318 , Graphics.BOTTOM | Graphics.RIGHT, tick%2==0?0xffffff:0xff0000, 9100);
        if (cursor!=pageCount-1)  Painter.drawText((byte) 4, ">>", 120+1, 318, Graphics.BOTTOM | Graphics.LEFT, tick%2==0?0xffffff:0xff0000, 9100);
        // Only the right soft key icon is drawn; in this state the right soft key goes back to
        // previousState.
        drawNavButtons(-1, 1);
    }

    /**
     * Same paging as the credits, but drawn at the camera offsets passed in, because help can be
     * opened from the in-game options while the graphics are translated. For example, 41 lines
     * give (41 - 1) / 13 + 1 = 4 pages.
     */
    private void drawHelpList(Graphics graphics,int cameraX , int cameraY) {
    	drawGrid();
        pageCount = ((helpTexts.length-1) / MAX_LINE) + 1;
        cursor = (cursor >= pageCount) || (cursor<0) ? (cursor + pageCount) % pageCount:cursor;
        int pageIndex =  cursor*MAX_LINE;
        Painter.drawRegion(80,cameraX+93,cameraY+5,53,45,53,15,20,(byte) 0,10);
        Painter.drawRect((byte) 1,cameraX,cameraY+25,SCREEN_WIDTH,1,true,20,0xff0000,10);
        for( int i=0; i < MAX_LINE && pageIndex+i < helpTexts.length; i++)
            Painter.drawText((byte) 4, helpTexts[pageIndex+i], cameraX+120, cameraY+(30) + i*19, Graphics.TOP | Graphics.HCENTER, 0xffffff,10);
        if (cursor!=0) Painter.drawText((byte) 4, "<<", cameraX+120-1 , cameraY+SCREEN_HEIGHT-2 , Graphics.BOTTOM | Graphics.RIGHT, tick%2==0?0xffffff:0xff0000, 9100);
        if (cursor!=pageCount-1)  Painter.drawText((byte) 4, ">>", cameraX+120+1, cameraY+SCREEN_HEIGHT-2, Graphics.BOTTOM | Graphics.LEFT, tick%2==0?0xffffff:0xff0000, 9100);
        drawNavButtons(-1, 1);
    }
    
    /**
     * Runs on every frame while open. After drawing the on/off label it either asks for the
     * stage's music or stops all sound, so a toggle made in keyPressed takes effect on the next
     * frame.
     */
    private void drawSoundSettings(Graphics graphics) {
    	drawGrid();
        Painter.drawRegion( 80,MapCanvas.cameraX+
                93,MapCanvas.cameraY+5,53,30,53,15,20,(byte) 0,8);
        
        Painter.drawRect((byte) 1,MapCanvas.cameraX,MapCanvas.cameraY+25,SCREEN_WIDTH,1,true,20,0xff0000,10);
        String[] labels = {"声音"};
        String[] onOffLabels = {"开","关"};

        for(int i = 0; i < labels.length; i++) {

            Painter.drawText((byte) 4, labels[i], MapCanvas.cameraX+SCREEN_WIDTH/2 - 25 - fontHeight, 90 + 30 * (i ) + MapCanvas.cameraY+fontHeight / 2+50,
                    36, 0xffffff, 50);
            Painter.drawBorderedText((byte) 4, onOffLabels[soundOn?0:1],MapCanvas.cameraX+ SCREEN_WIDTH/2 + 25 - fontHeight/2, 90 + 30 * (i ) + MapCanvas.cameraY+fontHeight / 2+50,
                    36, 0xff0000,0, 50);
        }

        // The two arrow images sit either side of the on/off label; the right one is drawn with
        // transform flag 1.
        Painter.drawImage(1,MapCanvas.cameraX + SCREEN_WIDTH/2 + 25 - 12 - 6,90+MapCanvas.cameraY+5+50, 36, (byte)0, 8);
        Painter.drawImage(1,MapCanvas.cameraX + SCREEN_WIDTH/2 + 25 + 12,90+MapCanvas.cameraY+5+50, 36, (byte)1, 8);

        drawNavButtons(0, 1);
        if (soundOn){
            playStageMusic();	}
        else{
            soundManager.stopAll();
        }
    }

    /**
     * Maps stageId to a track number for MusicPlayer.play. Stage ids with no case, such as 18,
     * start no track.
     */
    public void playStageMusic() {
        switch(gameState.stageId){
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
                soundManager.play(0);
                break;
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
            case 17:
                soundManager.play(2);
                break;
            case 8:
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
                soundManager.play(3);
                break;
        }
    }
    /*
     *
     *Key Pressed events
     */
    public void keyPressed(int keyCode) {
        // Dispatches on currentState rather than on the key first, so the same key means different
        // things on different screens. States with no case ignore input.
        keyHeld = true;
        switch (currentState) {

            // During the intro any key moves to the next screen, the same path the intro takes on
            // its own when its frames run out.
            case STATE_INTRO_3:
                setState(STATE_INTRO_2);
                break;
            case STATE_INTRO_2:
                setState(STATE_INTRO_1);
                break;
            case STATE_INTRO_1:
                // Image 15 is drawn only by STATE_INTRO_1, so it is released once that screen
                // ends.
                Painter.releaseImage(15);
                setState(STATE_LOADING);
                break;

            case STATE_TITLE:
                // Keys count only from the eighth loading-bar frame. The two images released are
                // the ones only the title screen's loading bar uses.
                if (cursor >= 8) {
                    setState(STATE_MAIN_MENU);
                    Painter.releaseImage(84);
                    Painter.releaseImage(51);
                }
                break;

            case STATE_MAIN_MENU:

                switch (keyCode) {
                    case KEY_UP:
                    case KEY_2:

                        // Up and down wrap across the six entries, 0 to 5, that drawMainMenu
                        // draws.
                        cursor = (cursor == 0 ? 5 : cursor - 1);

                        break;
                    case KEY_DOWN:
                    case KEY_8:

                        cursor = (cursor == 5 ? 0 : cursor + 1);

                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_5:
                    case KEY_FIRE:

                        switch (cursor) {
                            case 0:

                                // Continue loads the saved stage, or starts from scratch if there
                                // is no save. The stage list below must match the one in
                                // drawSquareWipe.
                                if (hasSave) {

                                    loadGame();

                                } else gameState.resetState();

                                if(gameState.stageId== 3 || gameState.stageId== 5 ||
                                        gameState.stageId== 6 || gameState.stageId== 9 ||
                                        gameState.stageId== 11 || gameState.stageId== 12 ||
                                        gameState.stageId== 16) 

                                    setState(STATE_STAGE_LOADING); 
                                else setState(STATE_STAGE_SCRIPT);
                                break;
                            // New game starts from the reset stage and always goes through its
                            // script first.
                            case 1:

                                gameState.resetState();
                                setState(STATE_STAGE_SCRIPT);
                                break;

                            case 2:
                                
                                setState(STATE_SOUND_TOGGLE); break;
                            case 3:
                                setState(STATE_HELP); break;
                            case 4:
                                setState(STATE_CREDITS); break;
                            // Music is stopped and its players closed before the exit screen runs
                            // and the MIDlet quits.
                            case 5:	soundManager.stopAll();
                                soundManager.closeAll();
                                setState(STATE_EXIT); break;
                        }
                        break;
                }
                break;
            case STATE_OPTIONS:

                switch (keyCode) {
                    case KEY_UP:
                    case KEY_2:

                        // Wraps across the four in-game options 0 to 3, matching labelRows in
                        // drawOptionsMenu.
                        cursor = (cursor == 0 ? 3 : cursor - 1);

                        break;
                    case KEY_DOWN:
                    case KEY_8:

                        cursor = (cursor == 3 ? 0 : cursor + 1);

                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:

                        switch (cursor) {
                            case 0:
                                setState(STATE_GAME); break;

                            case 1: setState(STATE_SOUND_TOGGLE); break;


                            case 2:
                                setState(STATE_HELP);
                                return;
                            case 3:


                                setState(STATE_RETURN_TO_MENU); break;

                        }
                        break;


                }
                break;
            // Back returns through previousState, which is the menu or the in-game options,
            // whichever opened this screen. The left soft key flips soundOn, and drawSoundSettings
            // applies it on the next frame.
            case STATE_SOUND_TOGGLE:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_CANCEL:
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                        if(soundOn) soundOn= false;
                        else {
                            soundOn = true;
                        }
                        break;
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_4:
                    case KEY_LEFT:
                        // Paging stops at the first and last page; pageCount comes from the last
                        // drawHelpList call.
                        if (cursor > 0) cursor--;
                        break;
                    case KEY_6:
                    case KEY_RIGHT:
                        if (cursor < pageCount - 1) cursor++;
                        break;

                }
                break;
            case STATE_CREDITS:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_4:
                    case KEY_LEFT:
                        if (cursor > 0) cursor--;
                        break;
                    case KEY_6:
                    case KEY_RIGHT:
                        if (cursor < pageCount - 1) cursor++;
                        break;
                }
                break;

            case STATE_GAME:
                // Every key goes to the game first, so the soft keys also reach keyAction before
                // they pause or open the options.
                gameState.keyAction(keyCode);
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // Music is stopped on pause and restarted by the STATE_PAUSE handler when
                        // play resumes.
                        if(soundOn) soundManager.stopAll();
                        setState(STATE_PAUSE);
                        break;
                    case KEY_SOFT_LEFT:
                        setState(STATE_OPTIONS);
                        break;
                }
                break;

            case STATE_PAUSE:
                switch (keyCode) {

                    case KEY_SOFT_RIGHT:
                        setState(STATE_GAME);
                        if (soundOn) playStageMusic();
                        break;
                }
                break;
            case STATE_STAGE_DIALOG:
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                        // Keys are ignored until the fifth frame of a line and once the line is
                        // finished. cursor stays between 5 and 11 while the text is shown.
                        if (!textFinished && cursor > 4) {
                            // Pages remain while textPage is below the line count minus 2. A press
                            // first reveals the current pair of lines completely, and the next
                            // press moves on two lines.
                            if (textPage < (dialogTexts[currentDialog].toCharArray().length + CHARS_PER_LINE - 1) / CHARS_PER_LINE - 2) {
                                // Worked case for a 25-character text (3 lines): at textPage 0, 0
                                // < 1, so the presses reveal and then move to page 2. At page 2, 2
                                // < 1 fails, so the presses reveal and then finish.
                                if (textReveal < CHARS_PER_LINE * 2) {
                                    textReveal = (byte) (CHARS_PER_LINE * 2);
                                } else {
                                    textPage += 2;
                                    textReveal = 0;
                                }
                            } else if (textReveal < CHARS_PER_LINE * 2) {
                                textReveal = (byte) (CHARS_PER_LINE * 2);
                            } else {
                                textFinished = true;
                                // Zeroing cursor makes drawDialog wait until cursor reaches
                                // maxCursor again before leaving the line.
                                cursor = 0;
                            }
                        }
                        break;
                    case KEY_0:
                        // 0 skips the whole scripted dialog and goes where its end goes: loading,
                        // or the main menu after stage 18's closing dialog.
                        if (inDialog) {
                            endStageScript();
                        }
                        break;
                }
                break;
            case STATE_LOADING:
                // The check holds back real key presses during the first frames of loading; the
                // automatic advance from updateIntroState comes at cursor 10, by which point the
                // save has already been read.
                if (cursor >= 5)
                setState(STATE_SOUND_PROMPT);
                break;

            case STATE_SOUND_PROMPT:
                
                switch(keyCode){
                    case KEY_SOFT_RIGHT:
                    	soundOn = false;
                    	setState (STATE_TITLE); break;
                    case KEY_SOFT_LEFT:
                        soundOn=true;
                        // Turning sound on here starts track 0 at once, before the title screen
                        // appears.
                        soundManager.play(0);
                        setState (STATE_TITLE); break;
                }
                break;
            case STATE_PUZZLE:
            	// 0 restarts the puzzle: the move count is cleared and the shuffle animation runs
            	// again. Any other key is passed to moveTile as a move.
            	if (keyCode == KEY_0){
            		gameState.moveCount = 0;
            		setState(STATE_PUZZLE_SHUFFLE);
            		break;
            	}
            	gameState.moveTile(keyCode);
            	break;

            case STATE_PUZZLE_SOLVED:
            	
                // The solved screen accepts a key only once cursor has reached 8, and then closes
                // the stage with the square wipe.
                if (cursor >= 8) setState(STATE_CLOSING_WIPE);

                break;
            case STATE_STAGE_SCRIPT:
            	// 0 ends the stage script the same way running past its last entry does.
            	if (keyCode == KEY_0) {
                    endStageScript();
                }
                break;
            case STATE_PUZZLE_PICTURE:
                // The right soft key leaves the picture view and goes back to the puzzle.
                if (keyCode == KEY_SOFT_RIGHT) {
                    setState(STATE_PUZZLE);
                }
                break;
        }
    }

    /**
     * Only gameplay tracks key releases; other screens act on presses alone.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        if (currentState == STATE_GAME) gameState.keyReleased(keyCode);

    }

    /**
     * Shown for eleven frames. On the second frame (cursor 1) the loaded images and sprites are
     * released through Painter before the main menu takes over.
     */
    private void drawReturnMenu(Graphics graphics) {
    	MapCanvas.setCamera(0, 0);
    	
    	Painter.drawText((byte) 4, "正在返回主界面", SCREEN_WIDTH / 2, SCREEN_HEIGHT/2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
    	
        if  (cursor == 1) {
            Painter.releaseImages(new int[0]);
        	Painter.releaseSprites(new int[0]);
        }
        if  (++cursor > 10) {
            setState(STATE_MAIN_MENU);
        }
    }

   

   

    /**
     * Draws the box image anchored bottom-left (36 = BOTTOM | LEFT) at (x, y) on layer 5000, below
     * the text layers at 5001.
     */
    public void drawDialogBox(Graphics graphics,int x,int y, int maxCursor) {
            Painter.drawImage(82, x ,y,36, (byte)0, 5000);
    }

    /* Show frames at the end of painting loop*/
    private void flushSprites(Graphics graphics) {
        // Paints the queued items in their sorted order, then empties the queue by zeroing the
        // count.
        sortSpriteQueue();
        for (int i = 0; i < Painter.itemCount; i++) {
            Painter.paintItem(graphics, Painter.itemOrder[i]);
        }
        Painter.itemCount = 0;
    }

    /**
     * Insertion sort of Painter.itemOrder by each item's layer. The strict < keeps items with
     * equal layers in the order they were queued, so later calls draw on top. For example, layers
     * {5, 1, 5} for items 0, 1, 2 give the order 1, 0, 2.
     */
    private void sortSpriteQueue() {
        int i = 0;
        for (i = 1; i < Painter.itemCount; i++) {
            if (Painter.itemLayer[Painter.itemOrder[i]] < Painter.itemLayer[Painter.itemOrder[i - 1]]) {
                int item = Painter.itemOrder[i];
                int j = i - 1;
                do {
                    Painter.itemOrder[j + 1] = Painter.itemOrder[j];
                } while (--j >= 0 && Painter.itemLayer[item] < Painter.itemLayer[Painter.itemOrder[j]]);

                Painter.itemOrder[j + 1] = item;
            }
        }
    }

    /**
     * Called when the canvas becomes visible again. Sound is stopped first. A paused game is
     * switched back to play with needsRepaint set, so it renders one frame and then shows the
     * pause screen again; any other state past the title resumes its stage music if sound is on.
     */
    public void showNotify() {
        soundManager.stopAll();
        if (currentState == STATE_PAUSE) {

            setState(STATE_GAME);
            needsRepaint = true;
            repaint();
        } else {
            if (soundOn && currentState > STATE_TITLE) playStageMusic();
        }

    }

    /**
     * Full-screen mode lets the fixed 240x320 layout use the whole display, including the soft key
     * rows.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        instance = this;
        gameState = new StageScene();
    }

    /**
     * Called when the canvas is hidden. Sound is stopped, and a running game is paused so it does
     * not advance while hidden.
     */
    public void hideNotify() {


        soundManager.stopAll();
        if (currentState == STATE_GAME) {
            setState(STATE_PAUSE);
            repaint();
        }
    }

    /**
     * Lines per help or credits page. At 19 pixels each from y = 30, the 13th line sits at y =
     * 258.
     */
    static final int MAX_LINE = 13;


    /**
     * Lines are broken ahead of time to fit the screen width, because drawHelpList draws each
     * entry as one centred line and never wraps.
     */
    private static final String[] helpTexts = {"=故事背景=",
    "大雄像往常那样生", "活，学习成绩差还", "被别人欺负，到家", "还被教训收拾房屋",
            "于是和机器猫一起", "收拾，刚收拾完房", "屋，就从天上掉下", "一石像，而且是机",
            "器猫的形状，于是", "两人都觉得挺奇怪", "的。接着他们将石", "像放到院中，但夜",
            "里突然发现石像会", "走路，都觉得很奇", "怪。大雄突然想到", "会是魔法造成这样", "的效果，于是让机",
            "器猫取出了<如果", "电话亭>，把世界", "变成了魔法世界。", "=操作介绍=",
            "-方向键左/右",
            "控制角色向左/右",
              "移动，或在角色跳",
            "起时控制角色跳跃","的方向",
            "-方向键上","控制角色向上跳起",
            "-方向键下", "向下观察地形",

    "-数字键0", "在角色拥有道具时","切换所拥有的道具",
    "-*号键","在多名角色时","切换角色",
    "-左软键","游戏中调出菜单",
    "-右软键","暂停",

    };

    /**
     * Removes the whole store, so the next save starts a new store. If no store exists, the
     * exception is printed and ignored.
     */
    public void deleteSaveRecord() {
        try {
            RecordStore.deleteRecordStore("AtlantisII");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    RecordStore recordStore;

    /**
     * The true flag creates the store when it is missing, so loadGame on a first run opens an
     * empty store and fails only at getRecord.
     */
    private void openSaveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("AtlantisII",true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by the main menu's Continue. It becomes true after a save or a successful load, so the
     * load done during startup sets it before the menu opens.
     */
    boolean hasSave = false;

    /**
     * Writes three fields in order: the hasSave flag, the stage id and health, with health stored
     * as at least 5 (3 is saved as 5, 7 as 7). Deleting and recreating the store keeps it at one
     * record, the first one added, which loadGame reads as record 1.
     */
    public void saveGame() throws Exception {
        hasSave = true; 
        deleteSaveRecord();
        openSaveRecord();
        ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(saveStream);
        data.writeBoolean(hasSave);
        data.writeByte(gameState.stageId);
        // The floor of 5 means a resumed game never starts with less health than that.
        data.writeByte(StageScene.health >= 5 ? StageScene.health : 5);

        byte[] b = saveStream.toByteArray();
        saveStream.close();
        data.close();
        recordStore.addRecord(b, 0 , b.length);
        recordStore.closeRecordStore();

    }
    /**
     * Reads record 1 in the same order saveGame writes it. On any failure, such as an empty store
     * on a first run, the store is closed, the error is printed and false is returned, with
     * stageId and health left as they were.
     */
    public boolean loadGame() {
        openSaveRecord();
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(
                    recordStore.getRecord(1));
            final DataInputStream dis = new DataInputStream(bais);

            bais.close();
            dis.close();

            hasSave = dis.readBoolean();
            gameState.stageId = dis.readByte();
            StageScene.health = dis.readByte();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                // The close is attempted even when the open itself failed; a close failure is
                // ignored so the original error is still printed.
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {            }
             ex.printStackTrace();
            System.out.println("READ ERROR!");
        }
        return false;
    }


}
