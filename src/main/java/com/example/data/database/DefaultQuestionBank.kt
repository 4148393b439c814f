/*
 * Builds a fixed set of built-in quiz questions as QuestionEntity objects for grades 0 to 6 in the
 * CHINESE, MATH and ENGLISH subjects. Two private builders turn plain strings into entities: q
 * makes four-option multiple-choice items and tf makes two-option true/false items. Each builder
 * serializes the options into a JSON array string and sets isCustom to false.
 * getAllPreloadedQuestions is the only public entry point; it joins the multiple-choice list with
 * the result of trueFalseQuestions, with the multiple-choice items first. No state is kept between
 * calls, so every call builds fresh lists and fresh entity instances.
 */
package com.example.data.database

import com.example.data.entity.QuestionEntity

/**
 * A Kotlin object, so there is one shared instance, but it has no fields; all data lives inside
 * function bodies and is rebuilt on each call.
 */
object DefaultQuestionBank {

    /**
     * Builds one multiple-choice entity from positional strings. The data below uses grades 0
     * through 6, upper-case subject keys and difficulty values of "easy", "medium" or "hard". The
     * answer argument must be one of the letters A to D that this builder assigns to the options.
     * If it is not, no option will match, because nothing here checks it.
     */
    private fun q(
        grade: Int,
        subject: String,
        unit: String,
        kp: String,
        diff: String,
        text: String,
        optA: String, optB: String, optC: String, optD: String,
        answer: String,
        explanation: String
    ): QuestionEntity {
        // Assembles the options JSON by string templating, not with a serializer, so each option
        // text is inserted exactly as given. The entries in this file therefore use only text that
        // needs no JSON escaping: no straight double quotes and no backslashes. The curly
        // quotation marks that appear in the data are different characters and pass through
        // unchanged. Keys are always A, B, C, D in argument order. For example, optA = "小" becomes
        // the first element {"key":"A","text":"小"}, and answer "A" then refers to it.
        val opts = "[{\"key\":\"A\",\"text\":\"$optA\"},{\"key\":\"B\",\"text\":\"$optB\"},{\"key\":\"C\",\"text\":\"$optC\"},{\"key\":\"D\",\"text\":\"$optD\"}]"
        // Maps the short parameter names onto the entity's named fields: kp becomes
        // knowledgePoint, diff becomes difficulty and text becomes question. The type argument is
        // not passed, so QuestionEntity's declared default for that parameter applies. This is
        // what separates these items from tf, which sets "true_false" explicitly. isCustom = false
        // marks every entry built here as preloaded, not user-created.
        return QuestionEntity(
            grade = grade,
            subject = subject,
            unit = unit,
            knowledgePoint = kp,
            difficulty = diff,
            question = text,
            optionsJson = opts,
            correctAnswer = answer,
            explanation = explanation,
            isCustom = false
        )
    }

    /**
     * Returns the multiple-choice list followed by the true/false list. List plus produces a new
     * combined list, so callers get a fresh collection on each call and never a shared one. Within
     * each part, entries follow the order written below, which is grouped by ascending grade.
     */
    fun getAllPreloadedQuestions(): List<QuestionEntity> {
        // Each grade block lists CHINESE items first, then MATH, then ENGLISH. Within a row, the
        // answer letter selects the option in the same position, and the explanation is expected
        // to agree with it. For example, in the grade 1 "8 + 5" row the options are "12", "13",
        // "14", "15". The answer "B" picks "13", and the explanation reaches it by making ten: 8 +
        // 2 = 10, then 10 + 3 = 13. Similarly, in the grade 3 rectangle row, (8 + 4) × 2 = 24,
        // which matches option B, "24厘米". Some items repeat across grades, such as the opposite of
        // "大" at grades 0 and 1, but with shuffled option positions. Because of that, the answer
        // letters differ (A at grade 0, C at grade 1) even though the correct text is the same.
        // When editing a row, moving an option without updating the answer letter silently changes
        // which text counts as correct.
        return listOf(
            // ================= Grade 0 =================
            q(0, "CHINESE", "识字启蒙", "反义词", "easy",
                "“大”的反义词是什么？",
                "小", "多", "高", "长", "A", "“大”和“小”是一对反义词。"),
            q(0, "CHINESE", "汉字认知", "象形字", "easy",
                "“日”字最早表示的是什么？",
                "太阳", "月亮", "星星", "云朵", "A", "“日”是象形字，古人照着太阳的样子造字，表示太阳。"),
            q(0, "CHINESE", "量词认知", "常用量词", "easy",
                "一（ ）小狗在草地上跑。",
                "只", "条", "头", "匹", "A", "小狗通常用量词“只”，如一只小狗。"),
            q(0, "CHINESE", "拼音启蒙", "声母认知", "easy",
                "“爸爸”的“爸”拼音第一个字母是什么？",
                "b", "p", "m", "f", "A", "“爸”的拼音是 bà，声母是 b。"),
            q(0, "CHINESE", "笔画认知", "汉字笔画", "medium",
                "汉字“口”一共有几笔？",
                "2笔", "3笔", "4笔", "5笔", "B", "“口”的笔顺是竖、横折、横，一共 3 笔。"),
            q(0, "CHINESE", "儿歌童谣", "动物认知", "easy",
                "“小白兔，白又白，两只耳朵竖起来”描写的是什么动物？",
                "兔子", "小猫", "小狗", "小鸭", "A", "儿歌描写的是长着长耳朵、白毛的小兔子。"),

            q(0, "MATH", "数数与加减", "5以内加法", "easy",
                "小丽有 2 个苹果，妈妈又给她 3 个，现在一共有几个？",
                "4个", "5个", "6个", "7个", "B", "2 + 3 = 5（个）。"),
            q(0, "MATH", "数数与加减", "5以内减法", "easy",
                "盘子里有 5 颗糖，吃掉 2 颗，还剩几颗？",
                "2颗", "3颗", "4颗", "5颗", "B", "5 - 2 = 3（颗）。"),
            q(0, "MATH", "数的顺序", "数字排序", "easy",
                "按照数字从小到大的顺序，1、2、（ ）、4，括号里应该填几？",
                "3", "5", "6", "0", "A", "数字按顺序排列为 1、2、3、4，所以填 3。"),
            q(0, "MATH", "比大小", "数字比较", "easy",
                "在 2、5、3 这三个数字中，最大的是哪一个？",
                "2", "3", "5", "一样大", "C", "5 比 2 和 3 都大，所以最大的是 5。"),
            q(0, "MATH", "认识图形", "平面图形", "easy",
                "三角形有几个角？",
                "2个", "3个", "4个", "5个", "B", "三角形有三条边、三个角，所以叫三角形。"),
            q(0, "MATH", "生活数学", "手指计数", "easy",
                "一只小手有几根手指？",
                "3根", "4根", "5根", "6根", "C", "一只小手有 5 根手指，可以用来数数。"),

            q(0, "ENGLISH", "Fruits", "水果词汇", "easy",
                "单词“apple”是什么意思？",
                "苹果", "香蕉", "橘子", "葡萄", "A", "apple 是苹果，banana 是香蕉。"),
            q(0, "ENGLISH", "Animals", "动物词汇", "easy",
                "单词“cat”指的是哪种动物？",
                "狗", "猫", "鸟", "鱼", "B", "cat 是猫，dog 是狗。"),
            q(0, "ENGLISH", "Colors", "颜色词汇", "easy",
                "单词“red”是什么颜色？",
                "红色", "蓝色", "黄色", "绿色", "A", "red 是红色，blue 是蓝色，yellow 是黄色。"),
            q(0, "ENGLISH", "Numbers", "数字1-5", "easy",
                "英文数字“three”表示数字几？",
                "1", "2", "3", "4", "C", "one=1，two=2，three=3。"),
            q(0, "ENGLISH", "Greetings", "日常问候", "easy",
                "早上见到老师，应该说哪一句？",
                "Good morning!", "Good night!", "Goodbye!", "Sorry!", "A", "“Good morning!”是“早上好”，用于上午见面打招呼。"),
            q(0, "ENGLISH", "Family", "家庭成员", "easy",
                "单词“mother”指的是谁？",
                "爸爸", "妈妈", "爷爷", "奶奶", "B", "mother 是妈妈，father 是爸爸。"),

            // ================= Grade 1 =================
            q(1, "CHINESE", "拼音基础", "声母辨析", "easy",
                "下列字母中，哪一个是声母？",
                "a", "b", "o", "e", "B", "声母包括b、p、m、f等，a、o、e是单韵母。"),
            q(1, "CHINESE", "字词积累", "反义词", "easy",
                "“大”的反义词是哪一个字？",
                "高", "多", "小", "长", "C", "“大”与“小”是一对基础的反义词。"),
            q(1, "CHINESE", "汉字笔画", "汉字笔顺", "medium",
                "汉字“十”的第一笔是什么？",
                "竖 (丨)", "横 (一)", "撇 (丿)", "捺 (乀)", "B", "“十”字的笔顺规则是先横后竖，第一笔是横。"),
            q(1, "CHINESE", "古诗诵读", "经典名篇", "easy",
                "“白毛浮绿水，红掌拨清波”描写的是什么动物？",
                "鸭子", "天鹅", "白鹅", "大雁", "C", "出自骆宾王《咏鹅》，“鹅，鹅，鹅，曲项向天歌。白毛浮绿水，红掌拨清波。”"),
            q(1, "CHINESE", "量词搭配", "常用量词", "medium",
                "填入恰当的量词：一（ ）小鸟飞上了天空。",
                "头", "只", "匹", "条", "B", "描述鸟类通常用量词“只”，如一只小鸟。"),

            q(1, "MATH", "10以内加减法", "简单加法", "easy",
                "小明有3个苹果，妈妈又给了他4个，小明现在一共有几个？",
                "6个", "7个", "8个", "9个", "B", "3 + 4 = 7（个）。"),
            q(1, "MATH", "20以内进位加", "凑十法", "medium",
                "计算：8 + 5 等于多少？",
                "12", "13", "14", "15", "B", "运用凑十法：8 + 2 = 10，10 + 3 = 13。"),
            q(1, "MATH", "认识图形", "平面图形", "easy",
                "红领巾的形状是什么图形？",
                "正方形", "长方形", "三角形", "圆", "C", "少先队员佩戴的红领巾是三角形的。"),
            q(1, "MATH", "比大小", "数字比较", "easy",
                "在12、7、19、15中，最大的数是哪一个？",
                "12", "7", "19", "15", "C", "比较各个数的大小可知，19是其中最大的数。"),
            q(1, "MATH", "退位减法", "破十法", "medium",
                "计算：15 - 7 等于多少？",
                "7", "8", "9", "6", "B", "破十法：10 - 7 = 3，3 + 5 = 8。"),

            q(1, "ENGLISH", "Greetings", "日常问候", "easy",
                "早上见到老师，应该用哪句英语打招呼？",
                "Good morning!", "Good night!", "Goodbye!", "Thank you!", "A", "“Good morning!”意为“早上好！”。"),
            q(1, "ENGLISH", "Colors", "常见颜色", "easy",
                "单词“red”代表什么颜色？",
                "黄色", "蓝色", "红色", "绿色", "C", "red 代表红色，blue 代表蓝色，yellow 代表黄色。"),
            q(1, "ENGLISH", "Numbers", "数字1-10", "easy",
                "英文数字“three”对应的阿拉伯数字是多少？",
                "1", "2", "3", "4", "C", "one=1, two=2, three=3, four=4。"),
            q(1, "ENGLISH", "Animals", "动物认知", "easy",
                "小猫的英文单词是哪一个？",
                "dog", "cat", "bird", "fish", "B", "cat 是猫，dog 是狗，bird 是鸟。"),

            // ================= Grade 2 =================
            q(2, "CHINESE", "字词积累", "偏旁部首", "easy",
                "“清、河、湖”这些字都带有三点水旁，它们大多与什么有关？",
                "树木", "水", "金属", "火", "B", "三点水旁（氵）的字通常与水或液体有关。"),
            q(2, "CHINESE", "古诗文", "送别诗", "medium",
                "“桃花潭水深千尺，不及汪伦送我情”的作者是谁？",
                "杜甫", "李白", "白居易", "王维", "B", "出自唐代著名诗人李白的《赠汪伦》。"),
            q(2, "CHINESE", "词语辨析", "近义词", "medium",
                "“高兴”的近义词是下列哪一个？",
                "伤心", "快乐", "生气", "着急", "B", "“高兴”与“快乐”都表示愉快的心情。"),
            q(2, "CHINESE", "形近字", "辨字组词", "medium",
                "请选出词语搭配完全正确的一项：",
                "坐位", "做业", "座机", "做下", "C", "座机是固定电话；座位应用“座”，作业应用“作”，坐下应用“坐”。"),

            q(2, "MATH", "表内乘法", "乘法口诀", "easy",
                "乘法口诀“六七”后面接什么？",
                "四十二", "三十六", "四十八", "五十四", "A", "乘法口诀是“六七四十二”，即 6 × 7 = 42。"),
            q(2, "MATH", "长度单位", "米和厘米", "easy",
                "测量课桌的长度，通常使用什么长度单位比较合适？",
                "毫米", "厘米", "米", "千米", "B", "课桌长度通常在几十到一百多厘米，使用厘米最合适。"),
            q(2, "MATH", "认识时间", "钟表读数", "medium",
                "钟面上时针指在3和4之间，分针指着6，此时是几点？",
                "3时30分", "4时30分", "3时06分", "6时15分", "A", "时针刚过3未到4表示3时，分针指着6表示30分，即3时30分。"),
            q(2, "MATH", "混合运算", "带括号运算", "medium",
                "计算：(15 + 25) ÷ 5 的结果是多少？",
                "6", "7", "8", "9", "C", "有小括号先算括号内：15 + 25 = 40，再算 40 ÷ 5 = 8。"),

            q(2, "ENGLISH", "Body Parts", "身体部位", "easy",
                "单词“eye”表示身体的哪个部位？",
                "鼻子", "耳朵", "眼睛", "嘴巴", "C", "eye=眼睛，nose=鼻子，ear=耳朵，mouth=嘴巴。"),
            q(2, "ENGLISH", "Family", "家庭成员", "easy",
                "单词“mother”在中文里的意思是？",
                "父亲", "母亲", "姐姐", "哥哥", "B", "mother=母亲/妈妈，father=父亲/爸爸。"),
            q(2, "ENGLISH", "Objects", "文具词汇", "easy",
                "铅笔的英文单词是哪一个？",
                "ruler", "pen", "pencil", "book", "C", "pencil 是铅笔，pen 是钢笔，ruler 是尺子。"),

            // ================= Grade 3 =================
            q(3, "CHINESE", "修辞手法", "修辞辨析", "medium",
                "“太阳像一个大火球高高挂在天空。”这句话使用了什么修辞手法？",
                "拟人", "比喻", "夸张", "排比", "B", "把太阳比作大火球，有本体、喻体和比喻词“像”，属于比喻句。"),
            q(3, "CHINESE", "成语运用", "成语释义", "medium",
                "成语“掩耳盗铃”告诉我们什么道理？",
                "做事要抓紧时间", "不能自欺欺人", "要虚心听取别人意见", "要保护听力", "B", "掩耳盗铃比喻自己欺骗自己，明明掩盖不住的事情偏要自欺欺人。"),
            q(3, "CHINESE", "古诗名句", "爱国情怀", "hard",
                "“王师北定中原日，家祭无忘告乃翁”出自哪位宋代诗人的《示儿》？",
                "陆游", "苏轼", "辛弃疾", "李清照", "A", "《示儿》是南宋爱国诗人陆游的绝笔诗。"),

            q(3, "MATH", "图形计算", "长方形周长", "medium",
                "一个长方形长8厘米，宽4厘米，它的周长是多少厘米？",
                "12厘米", "24厘米", "32厘米", "16厘米", "B", "长方形周长 = (长 + 宽) × 2 = (8 + 4) × 2 = 24（厘米）。"),
            q(3, "MATH", "分数的初步认识", "分数大小", "medium",
                "比较大小：1/4 和 1/6，哪个更大？",
                "1/4 更大", "1/6 更大", "两者一样大", "无法比较", "A", "分子相同的分数，分母越小分数越大，因此 1/4 > 1/6。"),
            q(3, "MATH", "三位数乘一位数", "笔算乘法", "medium",
                "计算：125 × 8 的积是多少？",
                "800", "900", "1000", "1250", "C", "125 × 8 = 1000，这是常见的速算常数。"),
            q(3, "MATH", "千克与克", "质量单位", "easy",
                "1千克等于多少克？",
                "10克", "100克", "1000克", "10000克", "C", "质量换算：1千克（kg）= 1000克（g）。"),

            q(3, "ENGLISH", "Food", "食物喜好", "easy",
                "Which of the following means “苹果” in English?",
                "banana", "orange", "apple", "grape", "C", "apple 是苹果，banana 是香蕉，orange 是橙子。"),
            q(3, "ENGLISH", "Grammar", "be动词单数", "medium",
                "Choose the correct word: She ____ a student.",
                "is", "are", "am", "be", "A", "第三人称单数主语“She”搭配be动词“is”。"),
            q(3, "ENGLISH", "Weekdays", "星期表达", "medium",
                "What day comes after Monday?",
                "Sunday", "Tuesday", "Wednesday", "Friday", "B", "Monday（周一）之后是 Tuesday（周二）。"),

            // ================= Grade 4 =================
            q(4, "CHINESE", "标点符号", "破折号作用", "medium",
                "“这是一年的最后一天——大年夜。”这里的破折号作用是什么？",
                "表示声音延长", "表示意思递进", "表示解释说明", "表示话题转换", "C", "“大年夜”是对“一年的最后一天”的具体解释说明。"),
            q(4, "CHINESE", "古诗意境", "自然风景", "medium",
                "“横看成岭侧成峰，远近高低各不同”描写的是哪座名山？",
                "泰山", "黄山", "庐山", "华山", "C", "出自苏轼《题西林壁》，描写的是庐山雄奇多姿的景象。"),
            q(4, "CHINESE", "病句辨析", "成分残缺", "hard",
                "下列句子中没有语病的一项是：",
                "经过努力，使我的成绩提高了。", "我们要养成爱读书的好习惯。", "昨天傍晚下了一整天的大雨。", "操场上飘扬着五颜六色的红旗。", "B", "A缺少主语；C傍晚不可能下了一整天；D红旗颜色单一不能说五颜六色。"),

            q(4, "MATH", "角的度量", "角的分类", "easy",
                "大于90度且小于180度的角叫做什么角？",
                "锐角", "直角", "钝角", "平角", "C", "锐角<90°，直角=90°，钝角在90°与180°之间，平角=180°。"),
            q(4, "MATH", "运算定律", "乘法分配律", "medium",
                "运用乘法分配律，25 × (40 + 4) 可以转化为：",
                "25 × 40 + 4", "25 × 40 + 25 × 4", "25 × 40 × 4", "25 × 44", "B", "乘法分配律公式：(a + b) × c = a × c + b × c。"),
            q(4, "MATH", "大数的认识", "数位顺序", "medium",
                "个级、万级、亿级中，每一级包含几个数位？",
                "2个", "3个", "4个", "5个", "C", "我国计数习惯按四位一级，每级包含4个数位。"),

            q(4, "ENGLISH", "Weather", "天气描述", "medium",
                "Look outside, it is raining. It is a ____ day.",
                "sunny", "rainy", "windy", "snowy", "B", "rain 下雨，rainy 下雨的；sunny 晴朗的。"),
            q(4, "ENGLISH", "Prepositions", "时间介词", "medium",
                "We usually have lunch ____ 12:00 at noon.",
                "at", "in", "on", "for", "A", "表示具体的时刻点前使用介词“at”，如 at 12:00。"),
            q(4, "ENGLISH", "Pronouns", "物主代词", "medium",
                "This is not my ruler. It is ____ (her).",
                "she", "her", "hers", "herself", "C", "名词性物主代词“hers”相当于 her ruler。"),

            // ================= Grade 5 =================
            q(5, "CHINESE", "文学常识", "四大名著", "easy",
                "《草船借箭》这一经典故事出自我国哪部古典名著？",
                "《水浒传》", "《红楼梦》", "《三国演义》", "《西游记》", "C", "《草船借箭》是《三国演义》中诸葛亮神机妙算的出彩篇章。"),
            q(5, "CHINESE", "说明方法", "说明文技巧", "medium",
                "“太阳温度很高，表面温度有五千多摄氏度。”这句话运用了哪种说明方法？",
                "打比方", "列数字", "作比较", "举例子", "B", "“五千多摄氏度”使用了确凿的数据进行科学说明，属于列数字。"),
            q(5, "CHINESE", "古文名篇", "志向抱负", "hard",
                "“天行健，君子以自强不息”出自哪部经典？",
                "《论语》", "《周易》", "《道德经》", "《孟子》", "B", "出自《周易·乾卦·象传》，意为天道运行刚健有力，君子处世也应自强不息。"),

            q(5, "MATH", "简易方程", "方程解法", "medium",
                "若 3x + 15 = 45，那么 x 的值是多少？",
                "5", "10", "15", "20", "B", "3x = 45 - 15 = 30，因此 x = 30 ÷ 3 = 10。"),
            q(5, "MATH", "多边形面积", "三角形面积", "medium",
                "一个三角形的底是10厘米，高是6厘米，它的面积是多少平方厘米？",
                "60", "30", "15", "45", "B", "三角形面积 = 底 × 高 ÷ 2 = 10 × 6 ÷ 2 = 30（平方厘米）。"),
            q(5, "MATH", "因数与倍数", "质数与合数", "medium",
                "在下列数字中，哪一个是质数（素数）？",
                "1", "9", "17", "21", "C", "17只有1和它本身两个因数，是质数。1既不是质数也不是合数。"),

            q(5, "ENGLISH", "Tense", "现在进行时", "medium",
                "Listen! The girl ____ in the next room.",
                "sings", "is singing", "sang", "sing", "B", "“Listen!”提示动作正在进行，使用现在进行时 be + doing。"),
            q(5, "ENGLISH", "Comparative", "形容词比较级", "medium",
                "An elephant is ____ than a tiger.",
                "big", "bigger", "biggest", "more big", "B", "与 than 搭配表示两者比较用比较级 bigger。"),
            q(5, "ENGLISH", "Habits", "频度副词", "medium",
                "He is very healthy because he ____ exercises every morning.",
                "never", "seldom", "always", "hardly", "C", "根据“很健康”推断他“总是/经常”晨练，选用 always。"),

            // ================= Grade 6 =================
            q(6, "CHINESE", "名篇名句", "革命抒怀", "medium",
                "“人固有一死，或重于泰山，或轻于鸿毛”最初是哪位史学家所写？",
                "司马光", "司马迁", "班固", "刘向", "B", "出自西汉史学家司马迁的《报任安书》，毛泽东在《为人民服务》中引用。"),
            q(6, "CHINESE", "修辞手法", "排比句式", "medium",
                "由三个或三个以上结构相同、语气一致的词组或句子排列构成的修辞手法是？",
                "对偶", "排比", "反复", "拟人", "B", "排比是由三个或三个以上结构相同或相似、意义相关、语气一致的短语或句子排列在一起。"),
            q(6, "CHINESE", "诗词格律", "托物言志", "hard",
                "“粉骨碎身浑不怕，要留清白在人间”赞颂的是什么物象？",
                "竹石", "梅花", "石灰", "松树", "C", "出自明代于谦《石灰吟》，托物言志表达坚贞不屈的节操。"),

            q(6, "MATH", "圆的计算", "圆的周长与面积", "medium",
                "已知圆的半径为2厘米，该圆的面积是多少平方厘米？（π取3.14）",
                "6.28", "12.56", "18.84", "25.12", "B", "圆的面积 S = πr² = 3.14 × 2² = 12.56（平方厘米）。"),
            q(6, "MATH", "百分数应用", "折扣计算", "medium",
                "一件商品标价200元，现在打八折出售，实际售价是多少元？",
                "160元", "180元", "150元", "170元", "A", "打八折即按原价的80%销售：200 × 0.8 = 160（元）。"),
            q(6, "MATH", "比和比例", "化简比", "medium",
                "化简比：0.25 : 1 的最简整数比是多少？",
                "1 : 4", "4 : 1", "25 : 100", "5 : 20", "A", "0.25 = 1/4，1/4 : 1 = 1 : 4。"),

            q(6, "ENGLISH", "Past Tense", "一般过去时", "medium",
                "Yesterday, my brother and I ____ to the science museum.",
                "go", "went", "goes", "going", "B", "时间状语“Yesterday”表示过去，动词 go 的过去式是 went。"),
            q(6, "ENGLISH", "Future Tense", "一般将来时", "medium",
                "They ____ visit their grandparents next weekend.",
                "will", "did", "have", "were", "A", "时间状语“next weekend”表示将来，使用 will + 动词原形。"),
            q(6, "ENGLISH", "Passive Voice", "被动语态初识", "hard",
                "English is ____ by millions of people all over the world.",
                "spoke", "speaking", "spoken", "speaks", "C", "被动语态结构为 be + 过去分词，speak 的过去分词是 spoken。")
        ) + trueFalseQuestions()
    }

    /**
     * Builds one true/false entity. The options are fixed, so callers supply only the statement
     * text, the answer letter and an explanation. Here answer "A" means the statement is true and
     * "B" means it is false. Any other letter would not match either of the two option keys.
     */
    private fun tf(
        grade: Int, subject: String, unit: String, kp: String, diff: String,
        text: String, answer: String, explanation: String
    ): QuestionEntity {
        // A constant two-element JSON array with keys A and B only. Option A's text is the
        // "correct" label with a check mark, and option B's is the "wrong" label with a cross.
        // Unlike q, no caller text goes into this string, so its content never varies between
        // entities.
        val opts = "[{\"key\":\"A\",\"text\":\"正确 √\"},{\"key\":\"B\",\"text\":\"错误 ×\"}]"
        // Uses the same field mapping as q, including isCustom = false. It also sets type =
        // "true_false" explicitly, which is what lets consumers tell these two-option items apart
        // from the four-option ones built by q.
        return QuestionEntity(
            grade = grade, subject = subject, unit = unit, knowledgePoint = kp,
            difficulty = diff, question = text, optionsJson = opts,
            correctAnswer = answer, explanation = explanation,
            isCustom = false, type = "true_false"
        )
    }

    /**
     * Private and called only from getAllPreloadedQuestions, which appends its result after the
     * multiple-choice items. Entries are ordered by ascending grade, from 0 to 6. Within a grade,
     * subjects are not kept in a fixed order: grade 3 lists ENGLISH before CHINESE.
     */
    private fun trueFalseQuestions(): List<QuestionEntity> {
        // The answer letter reflects whether the statement itself holds, not whether the topic is
        // familiar. For example, "6 × 7 = 42。" is true, so its answer is "A". The sentence "He go
        // to school every day." is claimed to be grammatical, but the claim is false because a
        // third-person singular subject needs goes, so that row's answer is "B". Likewise, the row
        // about waiting by the tree stump is marked "B", because the statement misreads the
        // idiom's meaning.
        return listOf(
            tf(0, "CHINESE", "生活常识", "安全常识", "easy",
                "过马路时要走人行横道，红灯停、绿灯行。", "A",
                "这是基本的交通安全规则，红灯停、绿灯行，过马路走人行横道。"),
            tf(0, "MATH", "数数与加减", "加法意义", "easy",
                "2 + 3 = 5。", "A", "2 加 3 等于 5，计算正确。"),
            tf(1, "CHINESE", "古诗诵读", "古诗常识", "easy",
                "“床前明月光，疑是地上霜”出自李白的《静夜思》。", "A",
                "这两句出自唐代诗人李白的《静夜思》。"),
            tf(1, "MATH", "认识图形", "平面图形", "easy",
                "正方形的四条边一样长。", "A",
                "正方形四条边长度相等，四个角都是直角。"),
            tf(2, "CHINESE", "成语积累", "成语理解", "medium",
                "“守株待兔”告诉我们只要坚持等待就一定能成功。", "B",
                "“守株待兔”比喻不知变通、妄想不劳而获，不是坚持就能成功。"),
            tf(2, "MATH", "乘法口诀", "乘法意义", "easy",
                "6 × 7 = 42。", "A", "根据乘法口诀“六七四十二”，计算正确。"),
            tf(3, "ENGLISH", "Animals", "动物词汇", "easy",
                "The word “dog” means “狗” in Chinese.", "A", "dog 的中文意思是“狗”。"),
            tf(3, "CHINESE", "修辞手法", "比喻句", "medium",
                "“弯弯的月亮像小船”是一个比喻句。", "A",
                "句子里把月亮比作小船，有本体、喻体和比喻词“像”，是比喻句。"),
            tf(4, "MATH", "大数的认识", "数位", "medium",
                "一亿是十个一千万。", "A",
                "10 个一千万是一亿，即 10 × 10000000 = 100000000。"),
            tf(5, "ENGLISH", "Tense", "一般现在时", "medium",
                "“He go to school every day.” 这句话的语法是正确的。", "B",
                "主语 he 是第三人称单数，一般现在时动词应使用 goes。"),
            tf(6, "MATH", "圆的计算", "圆周率", "medium",
                "圆的周长总是直径的 π 倍。", "A",
                "圆的周长 C = πd，所以周长总是直径的 π 倍。"),
            tf(6, "CHINESE", "名篇名句", "古诗理解", "hard",
                "“不识庐山真面目，只缘身在此山中”告诉我们看问题要全面、客观。", "A",
                "诗句说明身处其中往往看不清全貌，启示我们要多角度、全面地看问题。")
        )
    }
}
