/*
 * Item models a game item by numeric id: static tables give each id its name and description, a
 * stats row and a category code, and two static Vectors hold the equipment and bag lists, where an
 * empty slot holds an Item(-1) placeholder. The constructor builds an effects array for ids 35 to
 * 91, and the effect query methods read that array. drawIcon and drawDetail render an item from
 * the tables. use() applies a consumable to GameScreen.player or swaps the player's weapon or
 * armor. The list helpers take a where argument in which 0 selects equipItems; several of them act
 * only when where is 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ============================================================
// 道具类
// ============================================================
public class Item {

    // 背包道具
    public static Vector bagItems   = new Vector();
    // 装备栏
    public static Vector equipItems= new Vector();
	/**
	 * Three groups of rows of item ids, each id an index into itemInfo and itemStats; rows differ
	 * in length, so any reader must loop to each row's own length rather than a fixed width.
	 */
	public static final short[][][] skillLinks = new short[][][] {
	{
		{35, 49, 58, 67, 76},
		{77, 36, 50},
		{59, 68, 78},
		{37, 51, 79},
		{60, 69, 80, 38},
		{68, 39, 40, 41, 52},
		{84, 54, 63, 71, 55},
		{62, 61, 83, 53, 85, 86, 70},
		{64, 44, 90, 72, 73, 87, 88},
	},
	{
		{34, 19, 23, 129},
		{22, 132},
		{21, 24, 130},
		{21, 24, 130},
		{136, 135},
		{25, 133, 138},
		{26, 29},
		{128, 131},
		{134},
		{30, 31, 32, 33},
	},
	{
		{13, 14, 15, 16},
		{100, 122, 125},
		{111, 112, 93, 110},
		{18, 17, 101, 113},
		{126, 95, 92, 114},
		{98, 97, 96, 123, 119},
		{117, 124, 103, 120},
		{118, 99, 115, 127},
		{121, 102, 105, 106},
	}
};
	/**
	 * Eight rising costs stored as short; the largest, 20000, stays under the short limit of
	 * 32767, so a new entry above that would need a wider type.
	 */
	public static final short[] upgradeCosts = {
		500, 1200, 2000, 3200,
		5000, 9000, 14000,20000,
 	};
    // 道具分类（显示用）
    public static final String[] categoryNames = {
        "材料", "道具", "武器", "防具", "武器技能", "防具技能", "魔法"
    };
    // 道具名称与说明（名称前带编号）
    public static final String[][] itemInfo = {
			{ "00木材", "合成道具,普通的木材，随处可见" },
			{ "01黑水晶", "锻造道具,神秘的黑色半透明矿石" },
			{ "02钻石", "锻造道具,价格昂贵的矿石" },
			{ "03彩虹矿石", "合成道具,在阳光下闪烁七彩光芒的矿石" },
			{ "04黄色碎片", "合成道具,黄色不明矿石的碎片" },
			{ "05红色碎片", "合成道具,红色不明矿石的碎片" },
			{ "06蓝色碎片", "合成道具,蓝色不明矿石的碎片" },
			{ "07绿色碎片", "合成道具,绿色不明矿石的碎片" },
			{ "08铁矿石", "合成道具,提炼铁用的矿石" },
			{ "09龙鳞", "合成道具,巨龙身上的鳞片" },
			{ "10龙牙", "合成道具,巨龙嘴里的牙齿" },
			{ "11银矿石", "合成道具,提炼银用的矿石" },
			{ "12金矿石", "合成道具,提炼金用的矿石" },
			{ "13大地结晶", "大地之神祝福的结晶" },
			{ "14海洋结晶", "水神祝福的结晶" },
			{ "15熔岩结晶", "炎神祝福的结晶" },
			{ "16天空结晶", "风神祝福的结晶" },
			{ "17黑暗结晶", "吸收一切的黑色晶体" },
			{ "18神圣结晶", "被神之光笼罩的圣洁晶体" },
			{ "19血瓶", "HP30%恢复" },
			{ "20神秘药水", "HP全回复" },
			{ "21万能药", "异常状态解除" },
			{ "22飞翔之翼", "野外迅速回到出发的城市" },
			{ "23樱桃", "HP恢复50+解除冻结" },
			{ "24苹果", "HP恢复200+解除燃烧" },
			{ "25香蕉", "HP恢复100+解除迟缓" },
			{ "26西瓜", "HP恢复800" },
			{ "27兽肉", "木材" },
			{ "28火腿", "HP50%恢复" },
			{ "29上等肉", "HP80%恢复" },
			{ "30神仙水绿", "生命最大值+2" },
			{ "31神仙水蓝", "魔法+2" },
			{ "32神仙水赤", "攻击+2" },
			{ "33神仙水黄", "知识+2" },
			{ "34棒棒糖", "HP恢复50％" },

			// 剑 (35 ~ 48)
			{ "35长剑", "铁质的锋利长剑，攻击力28" },
			{ "36东洋刀", "细长锋利的弯刀，攻击力64" },
			{ "37闪光剑", "散发着白色光芒的宽刃大剑，攻击力138" },
			{ "38落叶切", "被大地之神祝福的修长细剑，攻击力410" },
			{ "39红莲斩", "被炎神祝福的钢剑，攻击力360" },
			{ "40断空刃", "被风神祝福的超长剑，攻击力300" },
			{ "41流水刺", "被水神祝福的软剑，攻击力230" },
			{ "42阿鲁哈萨", "慑人心魄的魔剑，攻击力610" },
			{ "43兰古丽萨", "灌注神圣之力的圣剑，攻击力500" },
			{ "44帝王剑", "传说中古代帝王所使用的剑，攻击力360" },
			{ "45凤凰", "武圣的传承之剑，攻击力505" },
			{ "46风鳞", "神秘黑暗使者的神秘无声剑，攻击力450" },
			{ "47寒光", "圣光瀑布中冲刷而成的霸者之剑，攻击力420" },
			{ "48辉煌之刃", "天界神兵之一，攻击力740" },
			// 长柄（49 ~ 57）
			{ "49短矛", "粗制的小型矛，攻击力20" },
			{ "50骑兵枪", "骑兵专用的护手枪，攻击力55" },
			{ "51方天戟", "带有钩斧的长柄武器，攻击力115" },
			{ "52热情之枪", "被炎神祝福的大型铁枪，攻击力320" },
			{ "53裂风突", "被风神祝福的细长中型枪，攻击力175" },
			{ "54冰封之牙", "被水神祝福的短枪，攻击力225" },
			{ "55三叉戟", "被大地之神祝福的三头枪，攻击力270" },
			{ "56闪光十字", "天界神兵之一，攻击力520" },
			{ "57法尔希昂", "被诅咒的黑暗之枪，攻击力470" },
			// 弓（58 ~ 66）
			{ "58铁弓", "铁制的军用普通弓，攻击力15" },
			{ "59银弓", "用秘银精心打造的弓，攻击力45" },
			{ "60翼之弓", "用精灵秘法制造的弓，攻击力99" },
			{ "61地裂之弓", "被大地之神祝福的长弓，攻击力150" },
			{ "62爆炎之弓", "被炎神祝福的炽热之弓，攻击力240" },
			{ "63霜冻之弓", "被水神祝福的冰冷之弓，攻击力295" },
			{ "64雷霆之弓", "被风神祝福的强韧弓，攻击力198" },
			{ "65夜雨之弓", "和影子一样黑暗的短弓，攻击力360" },
			{ "66天使之弓", "天界神兵之一，攻击力460" },
			// 法杖（67 ~ 75）
			{ "67锡杖", "法师协会成员指定用杖，魔力增加30" },
			{ "68白银之杖", "白银精致雕刻而成的魔杖，魔力增加60" },
			{ "69玫瑰权杖", "大法师艾梅尔创造出来的特殊魔杖，魔力增加105" },
			{ "70天空之杖", "被风神祝福蕴含广阔之风的魔杖，魔力增加195" },
			{ "71烈火之杖", "被炎神祝福蕴含狂野之火的魔杖，魔力增加245" },
			{ "72流水之杖", "被水神祝福蕴含韵动之水的魔杖，魔力增加300" },
			{ "73森林之杖", "被大地之神祝福蕴含生机之土的魔杖，魔力增加160" },
			{ "74星辰之杖", "天界神兵之一，魔力增加400" },
			{ "75时空之杖", "传说中拥有撕裂时空的黑暗之力魔杖，魔力增加480" },
			// 防具（76 ~ 91）
			{ "76编织袋", "用来装东西的麻袋，套在身上也有点防御作用。生命+30" },
			{ "77长衫", "棉布做的体面的外卦。生命+70" },
			{ "78铜制铠甲", "黄铜造的结实铠甲。生命+150" },
			{ "79僧侣长袍", "丝绸缝制的精致长袍。生命+120" },
			{ "80重装盔甲", "厚重的铁制全身铠甲。生命+250" },
			{ "81白银铠甲", "白银打造的圣骑士铠甲。生命+360" },
			{ "82夜行衣", "用特殊夜色布量身打造的紧身衣。生命+520" },
			{ "83黄金铠甲", "黄金铸成的昂贵铠甲。生命+500" },
			{ "84魔法外套", "被魔法防御笼罩的神秘外套。生命+450" },
			{ "85大地战袍", "被大地之神祝福的迅捷战袍。生命+650" },
			{ "86苍海战袍", "被水神祝福的抗寒战袍。生命+700" },
			{ "87烈焰战袍", "被炎神祝福的免燃战袍。生命+620" },
			{ "88疾风战袍", "被风神祝福的清醒战袍。生命+600" },
			{ "89暗夜战袍", "被黑暗诅咒的无影战袍。生命+550" },
			{ "90天使之铠", "天使打造的神话之铠。生命+800" },
			{ "91光辉之铠", "天界神兵之一，拥有神秘的力量。生命+950" },
			// 武器技能（92 ~ 109）
			{ "92迟缓", "攻击附加迟缓" },
			{ "93冻结", "攻击附加冻结" },
			{ "94燃烧", "攻击附加燃烧" },
			{ "95眩晕", "攻击20%附加眩晕" },
			{ "96吸收", "攻击吸收造成伤害的一半" },
			{ "97会心一击", "30%双倍伤害" },
			{ "98神速", "攻击速度加快50%" },
			{ "99神剑", "攻击速度加快100%" },
			{ "100攻击强化1","攻击力+50"},
			{ "101攻击强化2","攻击力+100"},
			{ "102攻击强化3","攻击力+200"},
			{ "103魔石剑", "获得魔晶石加倍" },
			{ "104攻击强化X", "木材" },
			{ "105贯通之箭", "射击攻击贯通（弓专用）" },
			{ "106猎杀之刃", "近战范围伤害（枪，剑专用）" },
			{ "107雷鸣之失", "闪电射击" },
			{ "108吸血之牙","攻击吸收造成的伤害" },
			{ "109会心一击", "30%双倍伤害" },
			// 防具技能（110 ~ 127）
			{ "110迟缓免疫","迟缓免疫" },
			{ "111冻结免疫","冻结免疫" },
			{ "112燃烧免疫","燃烧免疫" },
			{ "113眩晕免疫","眩晕免疫" },
			{ "114生命恢复","生命恢复速度加2倍" },
			{ "115攻击回避","30%回避敌人攻击" },
			{ "116攻击回避","30%回避敌人攻击" },
			{ "117快速咏唱","魔法释放速度加倍" },
			{ "118瞬间发动","魔法释放速度1秒" },
			{ "119魔法知识","知识+100" },
			{ "120生命盔甲","HP增加500"},
			{ "121状态免疫","异常状态免疫"},
			{ "122生命强化1","HP增加20%"},
			{ "123生命强化2","HP增加50%"},
			{ "124生命无限","HP增加100%"},
			{ "125魔力强化1","魔力增加50"},
			{ "126魔力强化2","魔力增加100"},
			{ "127魔力强化3","魔力增加180"},
			// 魔法（128 ~ 138）
			{ "128闪电冲击","攻击魔法"},
			{ "129火球","攻击魔法"},
			{ "130龙卷风暴","攻击魔法"},
			{ "131流星雨","攻击魔法"},
			{ "132冰枪","攻击魔法"},
			{ "133大地震","攻击魔法"},
			{ "134暴风雪","攻击魔法"},
			{ "135火焰流星阵","攻击魔法"},
			{ "136毒沼", "点燃地面，经过附加迟缓效果" },
			{ "137眩晕", "单体眩晕效果" },
			{ "138火焰之湖", "点燃地面，经过附加燃烧效果" },
			
	};
	/**
	 * One flag per entry of itemInfo, indexed by item id; all start at 0, and drawIcon sets an
	 * item's flag to 1 the first time its icon is drawn.
	 */
	public static byte[] discovered=new byte[itemInfo.length];
	
    public static final byte defaultCategory = 3;
    // 每行 [1] 为图标编号；武器、防具的 [3]、[4] 为效果槽数量
    public static final short[][] itemStats = new short[][] {
            {100, 57, 2}, {2200, 89, 7}, {2200, 88, 6}, {5000, 90, 7}, {300, 80, 1},
            {300, 79, 1}, {300, 78, 1}, {300, 77, 1}, {3000, 58, 5}, {3000, 71, 7}, {1000, 72, 3}, {1800, 59, 4},
            {300, 60, 5}, {1000, 54, -1, 7, 3}, {1000, 52, -1, 6, 3}, {1000, 53, -1, 5, 3}, {1000, 51, -1, 4, 3},
            {4000, 55, -1, 1, 1, 10, 1, 3, 1}, {4000, 56, -1, 2, 1, 9, 1, 3, 1}, {100, 81, 1}, {500, 83, 5},
            {50, 82, 4}, {80, 84, 2}, {10, 75, 1}, {30, 76, 2}, {100, 73, 3}, {300, 74, 4}, {200, 77, 0}, {400, 86, 3},
            {100, 85, 4}, {5000, 91, 7}, {5000, 92, 7}, {5000, 93, 7}, {5000, 94, 7}, {10, 95, 6},
            {50, 19, 1, 1, 0, 28}, {300, 28, 2, 2, 0, 64}, {2800, 18, 4, 3, 0, 138}, {2700, 40, 6, 2, 0, 410},
            {2600, 20, 6, 2, 0, 360}, {2500, 27, 6, 2, 0, 300}, {9000, 17, 6, 2, 0, 230}, {9000, 16, 9, 1, 0, 610},
            {7400, 29, 9, 1, 0, 500}, {6500, 39, 8, 2, 0, 360}, {9000, 30, 8, 3, 0, 505}, {6200, 13, 9, 1, 0, 450},
            {9000, 11, -1, 1, 0, 420}, {9000, 12, -1, 1, 0, 740}, {50, 21, 2, 1, 0, 20}, {350, 23, 3, 2, 0, 55},
            {1400, 24, 5, 3, 0, 115}, {2800, 22, 6, 2, 0, 320}, {2600, 38, 6, 2, 0, 175}, {2700, 14, 6, 2, 0, 225},
            {3000, 15, 6, 2, 0, 270}, {9000, 25, 6, 1, 0, 520}, {8000, 26, 9, 1, 0, 470}, {70, 44, 3, 1, 0, 15},
            {400, 68, 4, 1, 0, 45}, {1600, 67, 5, 1, 0, 99}, {2800, 54, 7, 2, 0, 150}, {3100, 65, 7, 1, 0, 240},
            {3300, 53, 7, 2, 0, 295}, {2900, 52, 7, 2, 0, 198}, {8000, 66, 8, 1, 0, 360}, {9000, 51, 9, 1, 0, 460},
            {70, 36, 3, 1, 1, 30}, {380, 42, 4, 1, 1, 60}, {1500, 41, 5, 1, 2, 105}, {3100, 32, 7, 1, 2, 195},
            {3300, 33, 7, 1, 2, 245}, {3500, 34, 7, 1, 2, 300}, {3000, 35, 7, 1, 2, 160}, {9000, 36, 9, 0, 2, 400},
            {8000, 43, 8, 0, 2, 480}, {60, 64, 1, 1, 30}, {200, 63, 1, 2, 70}, {500, 56, 2, 2, 150},
            {900, 61, 3, 3, 120}, {1500, 62, 4, 2, 250}, {3000, 55, 5, 3, 360}, {5000, 57, 6, 1, 520},
            {6200, 50, 6, 3, 500}, {7000, 58, 8, 2, 450}, {8800, 48, 7, 3, 650}, {9000, 45, 7, 3, 700},
            {8600, 46, 7, 3, 620}, {8400, 49, 7, 3, 600}, {10000, 47, 8, 1, 550}, {12000, 59, 8, 2, 800},
            {15000, 60, 9, 2, 950}, {1200, 26, -1, 13, 1, 0, 1, 28, 1}, {1200, 28, -1, 14, 1, 0, 1, 28, 1},
            {1200, 36, -1, 15, 1, 0, 1, 28, 1}, {1200, 29, -1, 16, 1, 0, 1, 28, 1}, {5000, 39, -1, 17, 1, 0, 1, 10, 1},
            {1800, 30, -1, 18, 1, 0, 1, 10, 1}, {2000, 19, -1, 17, 1, 18, 1}, {9000, 20, -1, 17, 1, 18, 1},
            {7000, 13, -1, 8, 1, 28, 1, 29, 1}, {800, 11, -1, 11, 1, 12, 1}, {2200, 12, -1, 47, 1, 3, 1, 10, 1},
            {2000, 46, -1, 1, 1, 2, 1, 3, 1}, {2000, 16, -1, 1, 2}, {5000, 38, -1, 3, 1, 10, 1},
            {9000, 48, -1, 3, 1, 10, 1}, {9000, 16, -1, 1, 2}, {9000, 40, -1, 1, 2}, {9000, 30, -1, 1, 2},
            {600, 15, -1, 13, 1, 0, 1, 8, 1}, {600, 24, -1, 14, 1, 0, 1, 11, 1}, {600, 14, -1, 15, 1, 0, 1, 12, 1},
            {600, 25, -1, 16, 1, 0, 1, 2, 1}, {1200, 41, -1, 18, 1, 9, 1}, {4000, 42, -1, 17, 1, 18, 1},
            {4000, 42, -1, 17, 1, 18, 1}, {3400, 47, -1, 1, 1, 2, 1, 9, 1}, {9000, 37, -1, 8, 1, 11, 1},
            {1000, 43, -1, 8, 1, 11, 1, 12, 1, 0, 1}, {3000, 18, -1, 1, 1, 9, 1}, {9000, 50, -1, 17, 1, 18, 1, 2, 1},
            {800, 23, -1, 0, 1, 8, 1}, {2000, 21, -1, 11, 1, 12, 1, 18, 1, 3, 1},
            {5000, 22, -1, 3, 1, 90, 1, 17, 1, 18, 1}, {1000, 33, -1, 68, 1, 11, 1}, {2800, 31, -1, 18, 1, 82, 1},
            {5500, 32, -1, 17, 1, 3, 1, 84, 1}, {5500, 67, -1, 1, 2}, {300, 61, -1, 1, 2}, {1500, 68, -1, 1, 2},
            {4200, 63, -1, 1, 2}, {600, 65, -1, 1, 2}, {3000, 66, -1, 1, 2}, {7000, 69, -1, 1, 2},
            {12000, 64, -1, 1, 2}, {2500, 70, -1, 1, 2}, {3800, 29, -1, 1, 2}, {3400, 62, -1, 1, 2},
    };

    static final byte LIST_EQUIP = 0;
    
    static final byte LIST_BAG   = 1;
    
    static final byte LIST_SLOT  = 2;

/**
 * Which list the item sits in, matching the LIST_ constants; the constructor sets -1, and only
 * addItem and swapItem assign it.
 */
int listType;//0=equip 1=bag 2=slot
/**
 * Slot index inside the list named by listType, set together with listType by addItem and
 * swapItem.
 */
int listIndex;
    /**
     * Index into itemInfo and itemStats; -1 marks an empty placeholder slot.
     */
    short itemId;
    /**
     * Layout: [idCount, effect ids..., valueCount, values...] for weapons, and [idCount, effect
     * ids...] for armor; it stays null for every other id.
     */
    short[] effects;
    
    public Item(int id) {
		// Ids 35 to 75 (34+41) are swords, polearms, bows and staves; e.g. id 69 has
		// itemStats[3]=1 and [4]=2, giving length 5 and effects {1,0,2,0,0}.
		if (id>34&&id<=34+41) {
			// One header for the id count, the id slots, one header for the value count, then the
			// value slots; new slots start at 0, which the getters report as -1.
			effects=new short[1+itemStats[id][3]+1+itemStats[id][4]];
			effects[0]=(byte)itemStats[id][3];
			// The value-count header sits right after the last id slot, which is where
			// getEffectValue looks for it.
			effects[1+itemStats[id][3]]=(byte)itemStats[id][4];
		}
       // Ids 76 to 91 are armor and get only the id-count header plus id slots, e.g. id 76 with
       // [3]=1 gives {1,0}.
       if (id>34+41&&id<34+58) {
		effects=new short[1+itemStats[id][3]];	
		effects[0]=(byte)itemStats[id][3];
		}
		itemId = (short) id;
        // -1 means the item is not yet placed in any list.
        listType = -1;
        
    }
	public static String getItemName(int id){
		// Strips the numeric prefix from the stored name: two digits below id 100, three from 100
		// up, e.g. "35长剑" becomes "长剑".
		return id<100?itemInfo[id][0].substring(2):itemInfo[id][0].substring(3);
	}
    
    // 低字节为分类；武器的高字节区分武器种类
    public static int getCategory(int id) {
        // Example: id 50 falls below 58, so the result is 514 = 0x202, giving category 2 (武器) in
        // the low byte and weapon kind 2 in the high byte; a placeholder id of -1 is below 17 and
        // so reports category 0.
        return id < 17?0:id < 35 ? 1 : id < 49 ? 258 : 
               id < 58 ? 514 : id < 67 ? 770 : 
               id < 76 ? 1026 : id < 92 ? 3 : 
               id < 110 ? 4 : id < 128 ? 5 : id < 149 ? 6 : -1;
    }
    
    static void drawIcon(Graphics g, int itemId,int cx,int cy) {
    	// Placeholder slots (id -1) draw nothing and set no discovered flag.
    	if(itemId<0)return;
    	// Icons are 12-pixel squares laid out 10 per row in the sheet image.
    	final int sz=12;
    	// Icon numbers start at 11, so 11 is subtracted to make a zero-based index; e.g. id 35 has
    	// icon 19, giving index 8, column 8, row 0, source x 96, y 0.
    	int iconIndex=itemStats[itemId][1]-10-1;
    	// Sheet 1 is used unless the category check below picks sheet 0.
    	int sheet=1;
    	int col=iconIndex%10,row=iconIndex/10;
    	// 武器、防具的图标在 0 号图片中
    	if((Item.getCategory(itemId)&0xff)==2||(Item.getCategory(itemId)&0xff)==3)
    		sheet=0;
        // Copies one 12x12 cell and centres it on (cx, cy) by offsetting half the cell size.
        GameScreen.drawImageClipped(g, GameScreen2.uiImages[sheet], col * sz,row*sz, sz, sz, cx-sz/2, cy-sz/2, 0, 0);
        if(Item.discovered[itemId]==0){
        	Item.discovered[itemId]=1;
        }
    }
   
    // 绘制道具详情
    static void drawDetail(Graphics g, int itemId) {
        // Draws the panel background before the text, so the text lands on top of it.
        GameScreen2.drawPanel(0, 0, -1996488705);
        g.drawString(getItemName(itemId), 22, 152, 0);
        // Only the low byte indexes categoryNames, because weapon codes carry the weapon kind in
        // the high byte.
        g.drawString(categoryNames[getCategory(itemId)&0xff],149, 152, Graphics.TOP | Graphics.RIGHT);
        // Descriptions at least 128 pixels wide are split into two lines; the rest is drawn as one
        // line.
        if(GameScreen2.textFont.stringWidth(itemInfo[itemId][1])>=128){
	        	// Grows the prefix one character at a time until its width reaches 128; the loop
	        	// ends because the full string already measures at least 128.
	        	int cut=0;
	        	for(;;cut++)
	        		if(GameScreen2.textFont.stringWidth(itemInfo[itemId][1].substring(0,cut))>=128)break;
	        	// The first line is the shortest prefix of width 128 or more, so it may run
	        	// slightly past 128 pixels.
	        	g.drawString(itemInfo[itemId][1].substring(0,cut), 22, 167, 0);
	        	g.drawString(itemInfo[itemId][1].substring(cut,itemInfo[itemId][1].length()), 22, 167+15, 0);
        }
        else
        g.drawString(itemInfo[itemId][1], 22, 167, 0);
    }
    public String getName() { return getItemName(itemId); }
    void draw(Graphics g, int cx,int cy) { drawIcon(g, itemId,cx,cy); }

    void drawSelected(Graphics g) {
        // Nothing is drawn for a placeholder slot.
        if (itemId == -1) return;
        drawDetail(g, itemId);
    }
    
    /**
     * Example for id 69, whose effects are {1,0,2,0,0}: which=1 reads header effects[2]=2, then
     * slot effects[4]=0, so it returns -1; which=2 fails the header test and returns -2.
     */
    int getEffectValue(int which){
    	// valueHeader is the index of the value-count header, because the value run starts right
    	// after the effect ids. Returns -2 when which is past the value count, and -1 when the
    	// slot holds 0.
    	int valueHeader=effects[0]+1;
    	if (effects[valueHeader]>which) {
		    	if(effects[valueHeader+which+1]!=0)return effects[valueHeader+which+1];
		    	else return -1;
	    	}
				else return -2;   	
    }
    short getEffectId(int which){
    	// Indexes below effects[0] are id slots; effect ids start at effects[1].
    	if (effects[0]>which) {
		    	// An empty slot (0) and an index past the id count both give -1, so callers cannot
		    	// tell the two cases apart.
		    	if(effects[which+1]!=0)return effects[which+1];
		    	else return -1;
	    	}
				else return -1;   	
    }
    
/**
	 * 判断装备是否拥有效果
	 * @param id 效果编号
	 * @return 是否拥有
	 */
	boolean hasEffect(int id){
		// Scans only the id slots, never the value run; the item must come from ids 35 to 91,
		// because effects is null for other ids.
		if (effects[0]>0) {
			for(int i=0;i<effects[0];i++)
				if(effects[i+1]==id)return true;
		}
		return false;
	}
    /**
     * Returns the first effect id that mapSkillSlot accepts, or -1 if none does.
     */
    int findFirstUsableEffect(){
		if (effects[0]>0) {
			for(int i=0;i<effects[0];i++)
				if(mapSkillSlot(effects[i+1])!=-1)return effects[i+1];
		}
		return -1;
    }
    /**
     * Same scan as findFirstUsableEffect, but returns the slot number from mapSkillSlot rather
     * than the effect id.
     */
    int findFirstMappedEffect(){
		if (effects[0]>0) {
			for(int i=0;i<effects[0];i++){
				int slot=mapSkillSlot(effects[i+1]);
				if(slot != -1) return slot;
			}
		}
		return -1;
    }
    
    static int mapSkillSlot(int effectId) {
	// 0 is the empty-slot value, so it and negative ids get -1.
	if (effectId < 1) return -1;
	// Any id from 1 to 97 returns effectId-92, so 92 to 97 map to slots 0 to 5, e.g. 95 gives slot
	// 3.
	if (effectId < 98) {        // 92~97 对应槽 0~5
		return effectId - 92;
	}
        // 103 and 108 share slot 4 with 96, and 106 shares slot 5 with 97.
        if(effectId==103||effectId==108) return 4;
        if(effectId==106) return 5;
    // Any other id of 98 or above is not mapped.
    return -1;
	}
    /**
     * Reads the stats row from index 3 as (effect id, count) pairs, so the entries after index 2
     * must come in pairs; e.g. id 17 {4000,55,-1,1,1,10,1,3,1} gives rows {1,0},{10,0},{3,0}.
     */
    static short[][] buildEffectTable(int itemId) {
	// A first pass sums the counts so that the result array is sized exactly before it is filled.
	int totalRules = 0;
	for (int j = 3; j < itemStats[itemId].length; j += 2) {
	    totalRules += itemStats[itemId][j + 1];
	}
	short[][] effects = new short[totalRules][2];
	int output = 0;
	for (int j = 3; j < itemStats[itemId].length; j += 2) {
	    for (int g = 0; g < itemStats[itemId][j + 1]; g++) {
		effects[output][0] = itemStats[itemId][j];
		// The second column of each row starts at 0.
		effects[output][1] = 0;
		output++;
	    }
	}
	return effects;
    }
    
    // 获取道具分类
    public int getCategoryCode() {
        return getCategory(itemId);
    }
    
    // 使用道具
    public Item use() {
        // Only the low byte is compared, so every weapon kind is handled as category 2.
        int category = getCategoryCode()&0xff;
        // Materials are not consumed: the same item is handed back to the caller.
        if(category==0){
        	return this;
        }
        if (category == 1) {
            switch (itemId) {
                case 19:
                    // Heals use stats[6]*5 as the base and multiply before dividing so integer
                    // division does not drop the percentage; e.g. stats[6]=40 gives base 200 and
                    // 30% heals 60.
                    GameScreen.player.heal(GameScreen.player.stats[6]*5*30/100);
                    break;
                case 20:
                    GameScreen.player.heal(GameScreen.player.stats[6]*5);
                    break;
                case 21:
                    // Clears status indexes 0 to 3 in turn.
                    for (int i1 = 0; i1 < 4; i1++) {
                        GameScreen.player.clearStatus(i1);
                    }
                    break;
                case 22:
                    // Using this item hands the script string to GameScreen.currentScript for the game to run.
                    GameScreen.currentScript="R00&S13e0c7&A000013e0c71";
                    break;
                case 23:
                    // Clears status 0 before healing 15% of the base.
                    GameScreen.player.clearStatus(0);
                    GameScreen.player.heal(GameScreen.player.stats[6]*5*15/100);
                    break;
                case 24:
                	GameScreen.player.clearStatus(1);
                    GameScreen.player.heal(GameScreen.player.stats[6]*5*20/100);
                    break;
                case 25:
                	GameScreen.player.clearStatus(2);
                    GameScreen.player.heal(GameScreen.player.stats[6]*5*30/100);
                    break;
                case 26:
                	GameScreen.player.heal(GameScreen.player.stats[6]*5*40/100);
                    break;
                case 28:
                    GameScreen.player.heal(GameScreen.player.stats[6]*5*50/100);
                    break;
                case 29:
                    GameScreen.player.heal(GameScreen.player.stats[6]*5*80/100);
                    break;
                case 30:
                	// Ids 30 to 33 raise one stat index each by 1: 6, 7, 4 and 8.
                	GameScreen.player.stats[6]++;
                    break;
                case 31:
                	GameScreen.player.stats[7]++;
                    break;
                case 32:
                	GameScreen.player.stats[4]++;
                    break;
                case 33:
                	GameScreen.player.stats[8]++;
                    break;                
                case 34:
                	GameScreen.player.heal(GameScreen.player.stats[6]*5*50/100);
                    break;
            }
        }
        if (category == 2) {
        	// Equipping hands back the previous weapon, which may be null, so the caller can put
        	// it in a list.
        	Item temp=GameScreen.player.weapon;
        	GameScreen.player.weapon= this;
        	return temp;
        }
        if (category == 3) {
        	// Armor is swapped the same way through player.armor.
        	Item temp=GameScreen.player.armor;
        	GameScreen.player.armor= this;
        	return temp;
        }
        // Categories 1, 4, 5 and 6, and any unknown code, return null.
        return null;
    }
    
    public static int countItems(int where) {
    	// Any where other than 0 selects bagItems.
    	Vector list = (where == 0) ? equipItems : bagItems;
    	int n = 0;
    	for (int i = 0; i < list.size(); i++)
        if (((Item)list.elementAt(i)).itemId != -1) n++;
        return n;
    }
    
    public static boolean addItem(Item item, int where) {
    	// Only the equipment list is searched; for any other where, nothing is added and false is
    	// returned.
    	if (where == 0) {
        for (int i = 0; i < equipItems.size(); i++) {
        // Takes the first placeholder slot, so items fill the list from the front.
        if (((Item)equipItems.elementAt(i)).itemId == -1) {
        	item.listType = where;
        	item.listIndex = i;
        	equipItems.setElementAt(item, i);
        	return true;
        }
        }
        // false means every slot was occupied.
        return false;
        }
        return false;
    }
    
    public static boolean addNewItem(int itemId, int where) {
    	// Builds the item, effects included, before placing it; if no slot is free, the new item
    	// is dropped.
    	return addItem(new Item(itemId), where);
    }
    
    public static Item swapItem(Item item, int where, int idx) {
    	Vector list = (where == 0) ?
        equipItems : bagItems; 
    	// An out-of-range idx is forced to the last slot, so the list must not be empty.
    	if (idx < 0 || idx > list.size() - 1)
        idx = list.size() - 1;
    	item.listIndex = idx;
    	item.listType = where;
    	// The displaced item, placeholder included, is returned as it was; its listType and
    	// listIndex are left unchanged.
    	Item tmp = (Item)list.elementAt(idx);
    	list.setElementAt(item, idx);
    	return tmp;
    }
    
    public static Item takeItem(int where, int idx) {
    	Vector list = (where == 0) ? 
        equipItems : bagItems; 
    	// An out-of-range index returns null instead of throwing.
    	if (idx < 0 || idx > list.size() - 1)
        return null;
    	Item item = (Item)list.elementAt(idx);
    	if (item.itemId != -1) {
        // A fresh placeholder replaces the removed item, so the list keeps its size and slot
        // positions.
        list.setElementAt(new Item(-1), idx);
        return item;
			}
    	// An empty slot also returns null.
    	return null;
    }
    
    public static Item takeItemById(int where, int itemId) {
    	Vector list;
    	// Only the equipment list is searched; any other where returns null.
    	if (where == 0) {
        list = equipItems;
        Item item = null;
        for (int i = 0; i < list.size(); i++) {
        item = (Item)list.elementAt(i);
        // Removes just the first slot holding the id; duplicates later in the list stay.
        if (item.itemId == itemId) {
        	Item empty = new Item(-1);
        	list.setElementAt(empty, i);
        	return item;
        }
        // Reset so that falling out of the loop returns null when no slot matched.
        item = null;
			}
        return item;
    	}
    	return null;
    }
    
    public static int countItemById(int where, int itemId) {
    	Vector list;
    	int count = 0;
    	// Counts only in the equipment list; any other where returns 0.
    	if (where == 0) {
        list = equipItems;
        for (int i = 0; i < list.size(); i++) {
        if (((Item)list.elementAt(i)).itemId == itemId)
        count++; 
			}	
    	}; 
    	return count;
    }
    
    public static void ensureBagSize(int desiredSize) {
    	// Pads with placeholders and never shrinks the bag.
    	while (bagItems.size() < desiredSize) {
        Item item = new Item(-1);
        bagItems.addElement(item);
			}
    }
    
    public static void ensureEquipSize(int desiredSize) {
    	// Pads the equipment list with placeholders up to desiredSize.
    	while (equipItems.size() < desiredSize) {
        Item item = new Item(-1);
        equipItems.addElement(item);
			}
        // Removes slots from the end, whatever they hold, until the list is exactly desiredSize.
        while (equipItems.size() > desiredSize)
        equipItems.removeElementAt(equipItems.size() - 1);
    }
}
