package helper

object NicknameHelper {
    private val surnames = "王李张刘陈杨黄赵吴周徐孙马朱胡郭何林罗高".map { it.toString() }

    /** Twenty masked nicknames such as "王**", in random order (an even count, shown in pairs). */
    fun randomNicknames(): List<String> = surnames.shuffled().map { "$it**" }
}
