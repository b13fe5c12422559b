/*
 * Holds a fixed table of provinces and their cities, each with one representative latitude and
 * longitude, and builds several read-only views of it when the object is first used. The views are
 * a province-to-cities grouping, a province list, a copy sorted by name length, and a map keyed by
 * City.id. The derived values are initialized in declaration order, so every one of them can read
 * ALL, which comes first. Free-text matching runs over the length-sorted copy, keyword search
 * filters ALL directly, and the exact lookups in of and custom build their keys as
 * "province/name". Those keys therefore find entries only when City.id has that same form. Nothing
 * here is mutable after initialization, so callers can use any method in any order.
 */
package com.garvibex.app.journal

/**
 * 行政区表：**省/直辖市** → **城市**，直辖市直接以自身为城市。
 *
 * 每个城市带一个代表坐标（纬度 lat / 经度 lon）。
 * 稳定标识为「省/城」（见 [City.id]）。
 */
object CityCatalog {
    /**
     * 内置城市表（省、城、纬度、经度），按省分组排列。
     */
    val ALL: List<City> = listOf(
        // 直辖市（自身即城市）
        City("北京", "北京", 39.90f, 116.41f),
        City("天津", "天津", 39.08f, 117.20f),
        // 河北
        City("河北", "石家庄", 38.04f, 114.51f),
        City("河北", "唐山", 39.63f, 118.18f),
        City("河北", "秦皇岛", 39.94f, 119.60f),
        City("河北", "邯郸", 36.63f, 114.54f),
        City("河北", "邢台", 37.07f, 114.50f),
        City("河北", "保定", 38.87f, 115.46f),
        City("河北", "张家口", 40.77f, 114.88f),
        City("河北", "承德", 40.95f, 117.96f),
        City("河北", "沧州", 38.30f, 116.84f),
        City("河北", "廊坊", 39.54f, 116.68f),
        City("河北", "衡水", 37.74f, 115.67f),
        // 山西
        City("山西", "太原", 37.87f, 112.55f),
        City("山西", "大同", 40.08f, 113.30f),
        City("山西", "阳泉", 37.86f, 113.58f),
        City("山西", "长治", 36.20f, 113.12f),
        City("山西", "晋城", 35.49f, 112.85f),
        City("山西", "朔州", 39.33f, 112.43f),
        City("山西", "晋中", 37.69f, 112.75f),
        City("山西", "运城", 35.03f, 111.01f),
        City("山西", "忻州", 38.42f, 112.73f),
        City("山西", "临汾", 36.09f, 111.52f),
        City("山西", "吕梁", 37.52f, 111.14f),
        // 内蒙古
        City("内蒙古", "呼和浩特", 40.84f, 111.75f),
        City("内蒙古", "包头", 40.66f, 109.84f),
        City("内蒙古", "乌海", 39.67f, 106.83f),
        City("内蒙古", "赤峰", 42.26f, 118.89f),
        City("内蒙古", "通辽", 43.65f, 122.24f),
        City("内蒙古", "鄂尔多斯", 39.61f, 109.78f),
        City("内蒙古", "呼伦贝尔", 49.21f, 119.77f),
        City("内蒙古", "巴彦淖尔", 40.74f, 107.39f),
        City("内蒙古", "乌兰察布", 41.03f, 113.13f),
        // 辽宁
        City("辽宁", "沈阳", 41.80f, 123.43f),
        City("辽宁", "大连", 38.91f, 121.61f),
        City("辽宁", "鞍山", 41.11f, 122.99f),
        City("辽宁", "抚顺", 41.88f, 123.96f),
        City("辽宁", "本溪", 41.29f, 123.77f),
        City("辽宁", "丹东", 40.00f, 124.35f),
        City("辽宁", "锦州", 41.10f, 121.13f),
        City("辽宁", "营口", 40.67f, 122.24f),
        City("辽宁", "阜新", 42.02f, 121.67f),
        City("辽宁", "辽阳", 41.27f, 123.24f),
        City("辽宁", "盘锦", 41.12f, 122.07f),
        City("辽宁", "铁岭", 42.29f, 123.84f),
        City("辽宁", "朝阳", 41.57f, 120.45f),
        City("辽宁", "葫芦岛", 40.71f, 120.84f),
        // 吉林
        City("吉林", "长春", 43.82f, 125.32f),
        City("吉林", "吉林", 43.84f, 126.55f),
        City("吉林", "四平", 43.17f, 124.35f),
        City("吉林", "辽源", 42.89f, 125.14f),
        City("吉林", "通化", 41.72f, 125.94f),
        City("吉林", "白山", 41.94f, 126.42f),
        City("吉林", "松原", 45.14f, 124.83f),
        City("吉林", "白城", 45.62f, 122.84f),
        City("吉林", "延吉", 42.89f, 129.51f),
        // 黑龙江
        City("黑龙江", "哈尔滨", 45.80f, 126.53f),
        City("黑龙江", "齐齐哈尔", 47.35f, 123.92f),
        City("黑龙江", "鸡西", 45.30f, 130.97f),
        City("黑龙江", "鹤岗", 47.35f, 130.30f),
        City("黑龙江", "双鸭山", 46.65f, 131.16f),
        City("黑龙江", "大庆", 46.59f, 125.10f),
        City("黑龙江", "伊春", 47.73f, 128.84f),
        City("黑龙江", "佳木斯", 46.80f, 130.32f),
        City("黑龙江", "七台河", 45.77f, 131.00f),
        City("黑龙江", "牡丹江", 44.55f, 129.63f),
        City("黑龙江", "黑河", 50.25f, 127.53f),
        City("黑龙江", "绥化", 46.65f, 126.97f),
        // 上海
        City("上海", "上海", 31.23f, 121.47f),
        // 江苏
        City("江苏", "南京", 32.06f, 118.80f),
        City("江苏", "无锡", 31.49f, 120.31f),
        City("江苏", "徐州", 34.26f, 117.18f),
        City("江苏", "常州", 31.81f, 119.97f),
        City("江苏", "苏州", 31.30f, 120.58f),
        City("江苏", "南通", 31.98f, 120.89f),
        City("江苏", "连云港", 34.60f, 119.22f),
        City("江苏", "淮安", 33.61f, 119.02f),
        City("江苏", "盐城", 33.35f, 120.16f),
        City("江苏", "扬州", 32.39f, 119.41f),
        City("江苏", "镇江", 32.19f, 119.42f),
        City("江苏", "泰州", 32.46f, 119.92f),
        City("江苏", "宿迁", 33.96f, 118.28f),
        // 浙江
        City("浙江", "杭州", 30.27f, 120.15f),
        City("浙江", "宁波", 29.87f, 121.55f),
        City("浙江", "温州", 28.00f, 120.70f),
        City("浙江", "嘉兴", 30.75f, 120.76f),
        City("浙江", "湖州", 30.89f, 120.09f),
        City("浙江", "绍兴", 30.00f, 120.58f),
        City("浙江", "金华", 29.08f, 119.65f),
        City("浙江", "衢州", 28.94f, 118.87f),
        City("浙江", "舟山", 30.00f, 122.21f),
        City("浙江", "台州", 28.66f, 121.42f),
        City("浙江", "丽水", 28.45f, 119.92f),
        // 安徽
        City("安徽", "合肥", 31.82f, 117.23f),
        City("安徽", "芜湖", 31.35f, 118.43f),
        City("安徽", "蚌埠", 32.92f, 117.39f),
        City("安徽", "淮南", 32.63f, 117.00f),
        City("安徽", "马鞍山", 31.67f, 118.51f),
        City("安徽", "淮北", 33.95f, 116.80f),
        City("安徽", "铜陵", 30.94f, 117.81f),
        City("安徽", "安庆", 30.51f, 117.05f),
        City("安徽", "黄山", 29.71f, 118.34f),
        City("安徽", "滁州", 32.30f, 118.32f),
        City("安徽", "阜阳", 32.89f, 115.81f),
        City("安徽", "宿州", 33.65f, 116.96f),
        City("安徽", "六安", 31.73f, 116.52f),
        City("安徽", "亳州", 33.87f, 115.78f),
        City("安徽", "池州", 30.66f, 117.49f),
        City("安徽", "宣城", 30.94f, 118.76f),
        // 福建
        City("福建", "福州", 26.07f, 119.30f),
        City("福建", "厦门", 24.48f, 118.09f),
        City("福建", "莆田", 25.45f, 119.01f),
        City("福建", "三明", 26.26f, 117.64f),
        City("福建", "泉州", 24.87f, 118.68f),
        City("福建", "漳州", 24.51f, 117.65f),
        City("福建", "南平", 26.64f, 118.18f),
        City("福建", "龙岩", 25.07f, 117.02f),
        City("福建", "宁德", 26.66f, 119.55f),
        // 江西
        City("江西", "南昌", 28.68f, 115.86f),
        City("江西", "景德镇", 29.27f, 117.18f),
        City("江西", "萍乡", 27.62f, 113.85f),
        City("江西", "九江", 29.71f, 116.00f),
        City("江西", "新余", 27.82f, 114.92f),
        City("江西", "鹰潭", 28.26f, 117.07f),
        City("江西", "赣州", 25.83f, 114.94f),
        City("江西", "吉安", 27.11f, 114.99f),
        City("江西", "宜春", 27.81f, 114.42f),
        City("江西", "抚州", 27.95f, 116.36f),
        City("江西", "上饶", 28.45f, 117.94f),
        // 山东
        City("山东", "济南", 36.65f, 117.12f),
        City("山东", "青岛", 36.07f, 120.38f),
        City("山东", "淄博", 36.81f, 118.05f),
        City("山东", "枣庄", 34.81f, 117.32f),
        City("山东", "东营", 37.43f, 118.67f),
        City("山东", "烟台", 37.46f, 121.45f),
        City("山东", "潍坊", 36.71f, 119.16f),
        City("山东", "济宁", 35.41f, 116.59f),
        City("山东", "泰安", 36.20f, 117.09f),
        City("山东", "威海", 37.51f, 122.12f),
        City("山东", "日照", 35.42f, 119.53f),
        City("山东", "临沂", 35.10f, 118.36f),
        City("山东", "德州", 37.44f, 116.36f),
        City("山东", "聊城", 36.46f, 115.99f),
        City("山东", "滨州", 37.38f, 117.97f),
        City("山东", "菏泽", 35.23f, 115.48f),
        // 河南
        City("河南", "郑州", 34.75f, 113.63f),
        City("河南", "开封", 34.80f, 114.31f),
        City("河南", "洛阳", 34.62f, 112.45f),
        City("河南", "平顶山", 33.77f, 113.19f),
        City("河南", "安阳", 36.10f, 114.39f),
        City("河南", "鹤壁", 35.75f, 114.30f),
        City("河南", "新乡", 35.30f, 113.93f),
        City("河南", "焦作", 35.22f, 113.24f),
        City("河南", "濮阳", 35.76f, 115.03f),
        City("河南", "许昌", 34.04f, 113.85f),
        City("河南", "漯河", 33.58f, 114.02f),
        City("河南", "三门峡", 34.77f, 111.20f),
        City("河南", "南阳", 32.99f, 112.53f),
        City("河南", "商丘", 34.41f, 115.65f),
        City("河南", "信阳", 32.15f, 114.09f),
        City("河南", "周口", 33.63f, 114.70f),
        City("河南", "驻马店", 33.01f, 114.02f),
        // 湖北
        City("湖北", "武汉", 30.59f, 114.31f),
        City("湖北", "黄石", 30.20f, 115.04f),
        City("湖北", "十堰", 32.65f, 110.80f),
        City("湖北", "宜昌", 30.69f, 111.29f),
        City("湖北", "襄阳", 32.01f, 112.12f),
        City("湖北", "鄂州", 30.39f, 114.89f),
        City("湖北", "荆门", 31.04f, 112.20f),
        City("湖北", "孝感", 30.92f, 113.92f),
        City("湖北", "荆州", 30.33f, 112.24f),
        City("湖北", "黄冈", 30.45f, 114.87f),
        City("湖北", "咸宁", 29.84f, 114.32f),
        City("湖北", "随州", 31.69f, 113.38f),
        // 湖南
        City("湖南", "长沙", 28.23f, 112.94f),
        City("湖南", "株洲", 27.83f, 113.13f),
        City("湖南", "湘潭", 27.83f, 112.94f),
        City("湖南", "衡阳", 26.89f, 112.57f),
        City("湖南", "邵阳", 27.24f, 111.47f),
        City("湖南", "岳阳", 29.36f, 113.13f),
        City("湖南", "常德", 29.03f, 111.70f),
        City("湖南", "张家界", 29.12f, 110.48f),
        City("湖南", "益阳", 28.55f, 112.36f),
        City("湖南", "郴州", 25.77f, 113.01f),
        City("湖南", "永州", 26.42f, 111.61f),
        City("湖南", "怀化", 27.55f, 109.98f),
        City("湖南", "娄底", 27.70f, 112.00f),
        // 广东
        City("广东", "广州", 23.13f, 113.26f),
        City("广东", "韶关", 24.81f, 113.60f),
        City("广东", "深圳", 22.54f, 114.06f),
        City("广东", "珠海", 22.27f, 113.58f),
        City("广东", "汕头", 23.35f, 116.68f),
        City("广东", "佛山", 23.02f, 113.12f),
        City("广东", "江门", 22.58f, 113.08f),
        City("广东", "湛江", 21.27f, 110.36f),
        City("广东", "茂名", 21.66f, 110.93f),
        City("广东", "肇庆", 23.05f, 112.47f),
        City("广东", "惠州", 23.11f, 114.42f),
        City("广东", "梅州", 24.29f, 116.12f),
        City("广东", "汕尾", 22.79f, 115.37f),
        City("广东", "河源", 23.74f, 114.70f),
        City("广东", "阳江", 21.86f, 111.98f),
        City("广东", "清远", 23.68f, 113.06f),
        City("广东", "东莞", 23.02f, 113.75f),
        City("广东", "中山", 22.52f, 113.39f),
        City("广东", "潮州", 23.66f, 116.62f),
        City("广东", "揭阳", 23.55f, 116.37f),
        City("广东", "云浮", 22.92f, 112.04f),
        // 广西
        City("广西", "南宁", 22.82f, 108.37f),
        City("广西", "柳州", 24.31f, 109.43f),
        City("广西", "桂林", 25.27f, 110.29f),
        City("广西", "梧州", 23.48f, 111.28f),
        City("广西", "北海", 21.48f, 109.12f),
        City("广西", "防城港", 21.69f, 108.35f),
        City("广西", "钦州", 21.98f, 108.65f),
        City("广西", "贵港", 23.11f, 109.60f),
        City("广西", "玉林", 22.63f, 110.18f),
        City("广西", "百色", 23.90f, 106.62f),
        City("广西", "贺州", 24.40f, 111.57f),
        City("广西", "河池", 24.70f, 108.09f),
        City("广西", "来宾", 23.75f, 109.22f),
        City("广西", "崇左", 22.40f, 107.36f),
        // 海南
        City("海南", "海口", 20.04f, 110.20f),
        City("海南", "三亚", 18.25f, 109.51f),
        City("海南", "儋州", 19.52f, 109.58f),
        // 重庆
        City("重庆", "重庆", 29.56f, 106.55f),
        // 四川
        City("四川", "成都", 30.57f, 104.07f),
        City("四川", "自贡", 29.34f, 104.78f),
        City("四川", "攀枝花", 26.58f, 101.72f),
        City("四川", "泸州", 28.87f, 105.44f),
        City("四川", "德阳", 31.13f, 104.40f),
        City("四川", "绵阳", 31.47f, 104.68f),
        City("四川", "广元", 32.44f, 105.84f),
        City("四川", "遂宁", 30.53f, 105.59f),
        City("四川", "内江", 29.58f, 105.06f),
        City("四川", "乐山", 29.55f, 103.77f),
        City("四川", "南充", 30.84f, 106.11f),
        City("四川", "眉山", 30.05f, 103.83f),
        City("四川", "宜宾", 28.75f, 104.64f),
        City("四川", "广安", 30.46f, 106.63f),
        City("四川", "达州", 31.21f, 107.47f),
        City("四川", "雅安", 29.98f, 103.00f),
        City("四川", "巴中", 31.87f, 106.75f),
        City("四川", "资阳", 30.13f, 104.63f),
        // 贵州
        City("贵州", "贵阳", 26.65f, 106.63f),
        City("贵州", "六盘水", 26.59f, 104.83f),
        City("贵州", "遵义", 27.73f, 106.93f),
        City("贵州", "安顺", 26.25f, 105.95f),
        City("贵州", "毕节", 27.30f, 105.29f),
        City("贵州", "铜仁", 27.72f, 109.19f),
        City("贵州", "凯里", 26.58f, 107.98f),
        City("贵州", "都匀", 26.26f, 107.52f),
        City("贵州", "兴义", 25.09f, 104.90f),
        // 云南
        City("云南", "昆明", 25.04f, 102.72f),
        City("云南", "曲靖", 25.49f, 103.80f),
        City("云南", "玉溪", 24.35f, 102.55f),
        City("云南", "保山", 25.11f, 99.16f),
        City("云南", "昭通", 27.34f, 103.72f),
        City("云南", "丽江", 26.86f, 100.23f),
        City("云南", "普洱", 22.78f, 100.97f),
        City("云南", "临沧", 23.88f, 100.09f),
        City("云南", "大理", 25.61f, 100.27f),
        City("云南", "景洪", 22.00f, 100.80f),
        // 西藏
        City("西藏", "拉萨", 29.65f, 91.13f),
        City("西藏", "日喀则", 29.27f, 88.88f),
        City("西藏", "昌都", 31.14f, 97.17f),
        City("西藏", "林芝", 29.65f, 94.36f),
        // 陕西
        City("陕西", "西安", 34.34f, 108.94f),
        City("陕西", "铜川", 34.90f, 108.95f),
        City("陕西", "宝鸡", 34.36f, 107.24f),
        City("陕西", "咸阳", 34.33f, 108.71f),
        City("陕西", "渭南", 34.50f, 109.51f),
        City("陕西", "延安", 36.59f, 109.49f),
        City("陕西", "汉中", 33.07f, 107.02f),
        City("陕西", "榆林", 38.29f, 109.74f),
        City("陕西", "安康", 32.69f, 109.03f),
        City("陕西", "商洛", 33.87f, 109.94f),
        // 甘肃
        City("甘肃", "兰州", 36.06f, 103.83f),
        City("甘肃", "嘉峪关", 39.77f, 98.29f),
        City("甘肃", "金昌", 38.52f, 102.19f),
        City("甘肃", "白银", 36.54f, 104.14f),
        City("甘肃", "天水", 34.58f, 105.72f),
        City("甘肃", "武威", 37.93f, 102.64f),
        City("甘肃", "张掖", 38.93f, 100.45f),
        City("甘肃", "平凉", 35.54f, 106.68f),
        City("甘肃", "酒泉", 39.73f, 98.51f),
        City("甘肃", "庆阳", 35.71f, 107.64f),
        City("甘肃", "定西", 35.58f, 104.63f),
        City("甘肃", "陇南", 33.40f, 104.92f),
        // 青海
        City("青海", "西宁", 36.62f, 101.78f),
        City("青海", "海东", 36.50f, 102.10f),
        City("青海", "格尔木", 36.40f, 94.90f),
        // 宁夏
        City("宁夏", "银川", 38.49f, 106.23f),
        City("宁夏", "石嘴山", 38.98f, 106.38f),
        City("宁夏", "吴忠", 37.99f, 106.20f),
        City("宁夏", "固原", 36.00f, 106.28f),
        City("宁夏", "中卫", 37.51f, 105.19f),
        // 新疆
        City("新疆", "乌鲁木齐", 43.83f, 87.62f),
        City("新疆", "克拉玛依", 45.60f, 84.89f),
        City("新疆", "吐鲁番", 42.95f, 89.19f),
        City("新疆", "哈密", 42.83f, 93.51f),
        City("新疆", "昌吉", 44.01f, 87.30f),
        City("新疆", "库尔勒", 41.73f, 86.15f),
        City("新疆", "喀什", 39.47f, 75.99f),
        City("新疆", "伊宁", 43.91f, 81.28f),
        City("新疆", "阿克苏", 41.17f, 80.26f),
        City("新疆", "和田", 37.11f, 79.92f),
        // 港澳台
        City("中国香港", "香港", 22.32f, 114.17f),
        City("中国澳门", "澳门", 22.20f, 113.55f),
        City("中国台湾", "台北", 25.03f, 121.57f),
        City("中国台湾", "高雄", 22.63f, 120.30f),
        City("中国台湾", "台中", 24.15f, 120.68f),
    )

    /** 省 → 该省城市列表（省按首次出现的顺序，省内保持原表序）。 */
    val BY_PROVINCE: List<Pair<String, List<City>>> =
        ALL.groupBy { it.province }
            .map { (province, cities) -> province to cities }

    /** 省列表（供「先选省」）。 */
    val PROVINCES: List<String> = BY_PROVINCE.map { it.first }

    /** [findInText] 用：长城市名优先，同长仍按原表序。 */
    private val BY_NAME_LENGTH: List<City> = ALL.sortedByDescending { it.name.length }

    /** 稳定 id → [City] 索引。 */
    private val byId: Map<String, City> = ALL.associateBy { it.id }

    /**
     * 在一段文本里找出包含的城市（城市名至少 2 字），返回匹配的 [City]。
     *
     * 按城市名**长度降序**匹配（[BY_NAME_LENGTH]），长名优先；
     * 文本为空白或不含任何城市名时返回 null。
     */
    fun findInText(text: String): City? {
        // A blank or empty text returns null here without scanning the table. This is only a
        // shortcut: the scan would also find nothing in whitespace, because every name in the
        // table is made of non-space characters.
        if (text.isBlank()) return null
        // The first hit in BY_NAME_LENGTH wins, so a longer name is always tried before a shorter
        // one that could occur inside the same text. sortedByDescending is stable, so names of
        // equal length keep their table order. For example, the text "吉林省长春市" contains both 长春 and
        // 吉林, which have two characters each. 长春 is listed first under 吉林 in the table, so 吉林/长春
        // is returned. Only city names are matched, never province names, so text that names just
        // a province such as "浙江" gives null. The length check rejects any one-character name.
        // Every name in the current table has at least two characters, so it skips no entry today.
        return BY_NAME_LENGTH.firstOrNull { it.name.length >= 2 && text.contains(it.name) }
    }

    /** 按稳定 id（「省/城」）查城市；id 为 null 或找不到返回 null。 */
    fun byId(id: String?): City? = id?.let { byId[it] }

    /** 按省+城查；找不到返回 null。 */
    fun of(province: String, name: String): City? = byId["$province/$name"]

    /** 关键词搜索城市（去首尾空白后，城市名或省名包含即命中）；空串返回空列表。 */
    fun search(keyword: String): List<City> {
        // Only leading and trailing whitespace is removed. A keyword with inner spaces, such as "广
        // 州", stays as it is and matches nothing, because no name in the table contains a space.
        val q = keyword.trim()
        // This check is needed. Every string contains the empty string, so without it a blank
        // keyword would pass the filter below for all entries and return the whole table instead
        // of an empty list.
        if (q.isEmpty()) return emptyList()
        // A city is a hit when either its own name or its province name contains the keyword as a
        // substring, and the results keep table order. So " 广东 " is trimmed to "广东" and returns
        // every 广东 city in the order it is listed. A single character such as "江" matches whole
        // provinces (江苏, 浙江, 江西, 黑龙江) as well as cities like 九江, 镇江 and 江门 in other provinces. A
        // city is returned at most once, even when both of its fields match.
        return ALL.filter { it.name.contains(q) || it.province.contains(q) }
    }

    /**
     * 取省+城对应的 [City]：
     *  1. 省或城为空白 → null。
     *  2. 表中已有该省该城 → 返回它。
     *  3. 否则用该省首城的坐标造一个自定义城市（城名去首尾空白）；省不在表中 → null。
     */
    fun custom(province: String, name: String): City? {
        // Both parts are checked for blankness, and the name is trimmed before the lookup below.
        // So custom("浙江", " 宁波") returns the table entry for 宁波 with its own coordinates. The
        // province is never trimmed, so it must match a table province exactly.
        if (name.isBlank() || province.isBlank()) return null
        // A table hit returns the shared table instance with its own coordinates, and no new city
        // is built. The key uses the province as given and the trimmed name.
        byId["$province/${name.trim()}"]?.let { return it }
        // This runs only when the exact key missed. It finds the province by exact string equality
        // and takes the first city listed under it, which is the coordinate source for the new
        // city. For example, custom("河北", "雄安") misses the table, so it borrows 石家庄's coordinates
        // of 38.04 and 114.51. groupBy never produces an empty group, so a null here means the
        // province itself is absent. For instance, "澳门" gives null because the table spells that
        // province "中国澳门".
        val fallback = BY_PROVINCE.firstOrNull { it.first == province }?.second?.firstOrNull()
            ?: return null
        // A new City is built on every call, and the name is trimmed so it matches the key that
        // just missed. The new city is not added to ALL, BY_PROVINCE or the id map, so a later of
        // or byId lookup for the same province and name still returns null. Two calls with the
        // same arguments give two separate instances that hold equal values.
        return City(province, name.trim(), fallback.lat, fallback.lon)
    }
}
