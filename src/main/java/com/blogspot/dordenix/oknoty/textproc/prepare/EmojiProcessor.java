/*
 * Appends emoji to a text based on Russian word fragments found in it. A static table maps
 * lowercase fragments (word stems, whole word forms or short phrases) to emoji strings. process
 * scans that table for fragments that occur anywhere in the text and appends each matching emoji
 * once, each preceded by a space, stopping at five. When nothing matches, it appends one emoji
 * chosen from the text's hash code, so the same text gets the same fallback emoji every time
 * within a run. The original text is kept unchanged at the start of the result; only emoji are
 * added after it.
 */
package com.blogspot.dordenix.oknoty.textproc.prepare;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance state; the only shared data is the static table below, so a single instance can
 * serve any number of texts.
 */
public final class EmojiProcessor extends DefaultProcessor {

	/**
	 * Package-private, mutable table filled once by the static initializer and only read after
	 * that. The HashMap keeps no insertion order, so the order in which process meets keys, and
	 * therefore the order of appended emoji, is not the order of the puts. Where a key is put
	 * twice, the later put replaces the earlier value.
	 */
	static final Map<String, String> EMOJI = new HashMap<>();

	static {
		// Keys are lowercase and matched as plain substrings, so a stem covers every ending, e.g.
		// "кошк" matches both "кошка" and "кошке". Matching is case-sensitive, so a capitalised
		// word only matches if the key lies inside it after the first letter.
		EMOJI.put("кот", "\uD83D\uDE38"); // 😸
		EMOJI.put("кошк", "\uD83D\uDE3A"); // 😺
		EMOJI.put("загар", "\uD83D\uDE0E"); // 😎
		EMOJI.put("ремон", "\uD83D\uDE35"); // 😵

		// Where no stem is used, each inflected form needs its own key. Forms with the same emoji
		// collapse to one output, so "мама и маму" yields a single 👩.
		EMOJI.put("мама", "\uD83D\uDC69"); // 👩
		EMOJI.put("маме", "\uD83D\uDC69"); // 👩
		EMOJI.put("маму", "\uD83D\uDC69"); // 👩
		EMOJI.put("мать", "\uD83D\uDC69"); // 👩
		EMOJI.put("папа", "\uD83D\uDC68"); // 👨
		EMOJI.put("папу", "\uD83D\uDC68"); // 👨
		EMOJI.put("папе", "\uD83D\uDC68"); // 👨
		EMOJI.put("отцу", "\uD83D\uDC68"); // 👨
		EMOJI.put("тете", "\uD83D\uDC67"); // 👧
		EMOJI.put("тёте", "\uD83D\uDC67"); // 👧
		EMOJI.put("тетю", "\uD83D\uDC67"); // 👧
		EMOJI.put("тётю", "\uD83D\uDC67"); // 👧
		EMOJI.put("дядя", "\uD83D\uDC71"); // 👱
		EMOJI.put("дяде", "\uD83D\uDC71"); // 👱
		EMOJI.put("бабушк", "\uD83D\uDC75"); // 👵
		EMOJI.put("дедушк", "\uD83D\uDC74"); // 👴
		EMOJI.put("сестр", "\uD83D\uDC78"); // 👸
		EMOJI.put("брат", "\uD83D\uDC66"); // 👦
		// A multiword key matches only when the words are separated by exactly one space, as
		// written here.
		EMOJI.put("дед мороз", "\uD83C\uDF85"); // 🎅
		EMOJI.put("деду мороз", "\uD83C\uDF85"); // 🎅
		EMOJI.put("деда мороз", "\uD83C\uDF85"); // 🎅

		EMOJI.put("постри", "\uD83D\uDC87"); // 💇
		EMOJI.put("парикма", "\uD83D\uDC87"); // 💇
		EMOJI.put("урок", "\uD83D\uDE47"); // 🙇
		EMOJI.put("берем", "\uD83E\uDD30"); // 🤰
		EMOJI.put("бег", "\uD83C\uDFC3"); // 🏃
		EMOJI.put("пробеж", "\uD83C\uDFC3"); // 🏃

		EMOJI.put("стадион", "\uD83C\uDFDF"); // 🏟
		EMOJI.put("отел", "\uD83D\uDECE"); // 🛎
		EMOJI.put("заряд", "\uD83D\uDD0B"); // 🔋
		EMOJI.put("жена", "\uD83D\uDC81"); // 💁
		EMOJI.put("жене", "\uD83D\uDC81"); // 💁
		EMOJI.put("жену", "\uD83D\uDC81"); // 💁
		EMOJI.put("жены", "\uD83D\uDC81"); // 💁
		// This key is put again further down with 👙, which replaces this value, so "девушк" never
		// yields 💁.
		EMOJI.put("девушк", "\uD83D\uDC81"); // 💁
		EMOJI.put("кроват", "\uD83D\uDECF"); // 🛏

		EMOJI.put("едем", "\uD83D\uDE99"); // 🚙
		EMOJI.put("автобус", "\uD83D\uDE8C"); // 🚌
		EMOJI.put("электричк", "\uD83D\uDE8A"); // 🚊
		EMOJI.put("поезд", "\uD83D\uDE85"); // 🚅
		EMOJI.put("аэроэкспрес", "\uD83D\uDE84"); // 🚄
		EMOJI.put("трамва", "\uD83D\uDE88"); // 🚈
		EMOJI.put("тролл", "\uD83D\uDE8E"); // 🚎
		EMOJI.put("такси", "\uD83D\uDE95"); // 🚕
		EMOJI.put("паровоз", "\uD83D\uDE82"); // 🚂
		EMOJI.put("скорая помощь", "\uD83D\uDE91"); // 🚑
		EMOJI.put("скорую помощь", "\uD83D\uDE91"); // 🚑
		EMOJI.put("полиц", "\uD83D\uDE93"); // 🚓
		EMOJI.put("милиц", "\uD83D\uDE93"); // 🚓
		EMOJI.put("пожар", "\uD83D\uDE92"); // 🚒
		EMOJI.put("пароход", "\uD83D\uDEF3"); // 🛳
		// "корабл" is put again later with 🚢, which replaces 🛳 here; "пароход" still keeps 🛳.
		EMOJI.put("корабл", "\uD83D\uDEF3"); // 🛳
		EMOJI.put("грузовик", "\uD83D\uDE9B"); // 🚛
		EMOJI.put("лодк", "\uD83D\uDEE5"); // 🛥
		EMOJI.put("вертол", "\uD83D\uDE81"); // 🚁
		EMOJI.put("автомобил", "\uD83D\uDE97"); // 🚗
		EMOJI.put("коммунал", "\uD83D\uDEC1"); // 🛁


		EMOJI.put("молит", "\uD83D\uDED0"); // 🛐
		EMOJI.put("религи", "\uD83D\uDED0"); // 🛐
		EMOJI.put("церков", "\uD83D\uDED0"); // 🛐
		EMOJI.put("храм", "\uD83D\uDED0"); // 🛐
		EMOJI.put("собор", "\uD83D\uDED0"); // 🛐
		// A flag value is a pair of regional-indicator symbols, each a surrogate pair, so it is
		// four chars long but appended as one unit.
		EMOJI.put("узбек", "\uD83C\uDDFA\uD83C\uDDFF"); // 🇺🇿
		EMOJI.put("сша", "\uD83C\uDDFA\uD83C\uDDF8"); // 🇺🇸
		EMOJI.put("америк", "\uD83C\uDDFA\uD83C\uDDF8"); // 🇺🇸
		EMOJI.put("украин", "\uD83C\uDDFA\uD83C\uDDE6"); // 🇺🇦

		EMOJI.put("турци", "\uD83C\uDDF9\uD83C\uDDF7"); // 🇹🇷
		EMOJI.put("турок", "\uD83C\uDDF9\uD83C\uDDF7"); // 🇹🇷
		EMOJI.put("тайланд", "\uD83C\uDDF9\uD83C\uDDED"); // 🇹🇭
		EMOJI.put("таиланд", "\uD83C\uDDF9\uD83C\uDDED"); // 🇹🇭
		EMOJI.put("сири", "\uD83C\uDDF8\uD83C\uDDFE"); // 🇸🇾
		EMOJI.put("сан марин", "\uD83C\uDDF8\uD83C\uDDF2"); // 🇸🇲
		EMOJI.put("казах", "\uD83C\uDDF0\uD83C\uDDFF"); // 🇰🇿
		EMOJI.put("коре", "\uD83C\uDDF0\uD83C\uDDF5"); // 🇰🇵
		EMOJI.put("япон", "\uD83C\uDDEF\uD83C\uDDF5"); // 🇯🇵
		EMOJI.put("итал", "\uD83C\uDDEE\uD83C\uDDF9"); // 🇮🇹
		EMOJI.put("иран", "\uD83C\uDDEE\uD83C\uDDF7"); // 🇮🇷
		EMOJI.put("изра", "\uD83C\uDDEE\uD83C\uDDF1"); // 🇮🇱
		EMOJI.put("евре", "\uD83C\uDDEE\uD83C\uDDF1"); // 🇮🇱
		EMOJI.put("грец", "\uD83C\uDDEC\uD83C\uDDF7"); // 🇬🇷
		EMOJI.put("европ", "\uD83C\uDDEA\uD83C\uDDFA"); // 🇪🇺
		EMOJI.put("испан", "\uD83C\uDDEA\uD83C\uDDF8"); // 🇪🇸

		EMOJI.put("германи", "\uD83C\uDDE9\uD83C\uDDEA"); // 🇩🇪
		EMOJI.put("немец", "\uD83C\uDDE9\uD83C\uDDEA"); // 🇩🇪
		EMOJI.put("швейцар", "\uD83C\uDDE8\uD83C\uDDED"); // 🇨🇭
		EMOJI.put("швеицар", "\uD83C\uDDE8\uD83C\uDDED"); // 🇨🇭
		EMOJI.put("бразил", "\uD83C\uDDE7\uD83C\uDDF7"); // 🇧🇷
		EMOJI.put("англ", "\uD83C\uDDEC\uD83C\uDDE7"); // 🇬🇧
		EMOJI.put("великобрит", "\uD83C\uDDEC\uD83C\uDDE7"); // 🇬🇧

		EMOJI.put("финиш", "\uD83C\uDFC1"); // 🏁
		EMOJI.put("вода", "\u3030\uFE0F"); // 〰️
		EMOJI.put("воду", "\u3030\uFE0F"); // 〰️
		EMOJI.put("водн", "\u3030\uFE0F"); // 〰️
		EMOJI.put("ислам", "\u262A"); // ☪
		EMOJI.put("аллах", "\u262A"); // ☪
		EMOJI.put("алах", "\u262A"); // ☪
		EMOJI.put("христиан", "\u2626"); // ☦
		EMOJI.put("иисус", "\u2626"); // ☦

		EMOJI.put("обнов", "\uD83D\uDD04"); // 🔄
		EMOJI.put("верх", "\u2B06\uFE0F"); // ⬆️
		EMOJI.put("низ", "\u2B07\uFE0F"); // ⬇️
		EMOJI.put("нижн", "\u2B07\uFE0F"); // ⬇️
		EMOJI.put("лево", "\u2B05\uFE0F"); // ⬅️
		EMOJI.put("вправо", "\u27A1\uFE0F"); // ➡️
		EMOJI.put("курит", "\uD83D\uDEAD"); // 🚭
		EMOJI.put("курен", "\uD83D\uDEAD"); // 🚭
		EMOJI.put("туалет", "\uD83D\uDEBE"); // 🚾
		EMOJI.put("пистол", "\uD83D\uDD2B"); // 🔫
		EMOJI.put("оруж", "\uD83D\uDD2B"); // 🔫
		EMOJI.put("ствол", "\uD83D\uDD2B"); // 🔫
		EMOJI.put("инструм", "\uD83D\uDD27"); // 🔧
		EMOJI.put("ключ", "\uD83D\uDD27"); // 🔧

		EMOJI.put("ножниц", "\u2702\uFE0F"); // ✂️
		EMOJI.put("резат", "\u2702\uFE0F"); // ✂️
		EMOJI.put("календар", "\uD83D\uDCC6"); // 📆
		EMOJI.put("написа", "\u2712\uFE0F"); // ✒️
		EMOJI.put("ручк", "\u2712\uFE0F"); // ✒️
		EMOJI.put("письм", "\u2712\uFE0F"); // ✒️
		EMOJI.put("школ", "\u2712\uFE0F"); // ✒️

		EMOJI.put("карандаш", "\u270F\uFE0F"); // ✏️
		EMOJI.put("почт", "\uD83D\uDCEE"); // 📮
		EMOJI.put("доллар", "\uD83D\uDCB2"); // 💲
		EMOJI.put("книж", "\uD83D\uDCDA"); // 📚
		EMOJI.put("газет", "\uD83D\uDCF0"); // 📰
		EMOJI.put("библиотек", "\uD83D\uDCD6"); // 📖
		EMOJI.put("билет", "\uD83C\uDFAB"); // 🎫
		EMOJI.put("хэллоуин", "\uD83C\uDF83"); // 🎃
		EMOJI.put("голос", "\uD83C\uDFA4"); // 🎤
		EMOJI.put("микрофон", "\uD83C\uDFA4"); // 🎤
		EMOJI.put("градус", "\uD83C\uDF21"); // 🌡
		EMOJI.put("темпера", "\uD83C\uDF21"); // 🌡
		EMOJI.put("корп", "\uD83D\uDE02"); // 😂
		EMOJI.put("налог", "\uD83D\uDCB0"); // 💰

		EMOJI.put("годовщ", "\uD83C\uDF7E"); // 🍾
		EMOJI.put("юбиле", "\uD83C\uDF7E"); // 🍾

		EMOJI.put("долг", "\uD83D\uDCB0"); // 💰
		EMOJI.put("заплат", "\uD83D\uDCB0"); // 💰
		EMOJI.put("оплат", "\uD83D\uDCB0"); // 💰
		// This key ends with a space, so it matches "спор" only when a space follows it in the
		// text, not at the end of the text and not inside longer words such as "спорт".
		EMOJI.put("спор ", "\uD83D\uDC7F"); // 👿
		EMOJI.put("задолжен", "\uD83D\uDCB0"); // 💰
		EMOJI.put("доход", "\uD83D\uDCB0"); // 💰
		EMOJI.put("трат", "\uD83D\uDCB0"); // 💰
		EMOJI.put("интернет", "\uD83D\uDCBB"); // 💻
		EMOJI.put("сеть", "\uD83D\uDCBB"); // 💻

		EMOJI.put("роддом", "\uD83D\uDC76"); // 👶
		EMOJI.put("шприц", "\uD83D\uDC89"); // 💉 !!!
		EMOJI.put("стомато", "\uD83D\uDC89"); // 💉 !!!
		EMOJI.put("лечит", "\uD83D\uDC89"); // 💉 !!!
		EMOJI.put("лечени", "\uD83D\uDC89"); // 💉 !!!
		EMOJI.put("анализ", "\uD83D\uDCA9"); // 💩
		EMOJI.put("говн", "\uD83D\uDCA9"); // 💩
		EMOJI.put("жоп", "\uD83D\uDCA9"); // 💩
		// Short keys match inside unrelated words, e.g. "кал" also occurs in "калькулятор" and
		// "дом" in "домой"; any such occurrence counts as a hit.
		EMOJI.put("кал", "\uD83D\uDCA9"); // 💩
		EMOJI.put("моча", "\uD83D\uDCA9"); // 💩
		EMOJI.put("мочу", "\uD83D\uDCA9"); // 💩
		EMOJI.put("мочи", "\uD83D\uDCA9"); // 💩

		EMOJI.put("таблет", "\uD83D\uDC8A"); // 💊
		EMOJI.put("лекарст", "\uD83D\uDC8A"); // 💊
		EMOJI.put("витамин", "\uD83D\uDC8A"); // 💊
		EMOJI.put("глаз", "\uD83D\uDC41\u200D\uD83D\uDDE8"); // 👁‍🗨
		EMOJI.put("яблок", "\uD83C\uDF4F"); // 🍏

		EMOJI.put("груш", "\uD83C\uDF50"); // 🍐
		EMOJI.put("апельсин", "\uD83C\uDF4A"); // 🍊
		EMOJI.put("лимон", "\uD83C\uDF4B"); // 🍋
		EMOJI.put("банан", "\uD83C\uDF4C"); // 🍌
		EMOJI.put("арбуз", "\uD83C\uDF49"); // 🍉
		EMOJI.put("виноград", "\uD83C\uDF47"); // 🍇
		EMOJI.put("перец", "\uD83C\uDF36"); // 🌶
		EMOJI.put("сыр", "\uD83E\uDDC0"); // 🧀

		EMOJI.put("хлеб", "\uD83C\uDF5E"); // 🍞
		EMOJI.put("еда", "\uD83C\uDF72"); // 🍲
		EMOJI.put("корм", "\uD83C\uDF72"); // 🍲
		EMOJI.put("продукт", "\uD83C\uDF72"); // 🍲
		EMOJI.put("пищ", "\uD83C\uDF72"); // 🍲
		EMOJI.put("питани", "\uD83C\uDF72"); // 🍲
		EMOJI.put("пообед", "\uD83C\uDF72"); // 🍲
		EMOJI.put("ужин", "\uD83C\uDF72"); // 🍲
		EMOJI.put("завтрак", "\uD83C\uDF72"); // 🍲

		EMOJI.put("зарплат", "\uD83D\uDE00"); // 😀
		EMOJI.put("деньг", "\uD83D\uDE00"); // 😀
		EMOJI.put("валют", "\uD83D\uDE00"); // 😀
		EMOJI.put("отпуск", "\uD83D\uDE00"); // 😀
		EMOJI.put("универ", "\uD83D\uDE1E"); // 😞
		EMOJI.put("найти", "\uD83D\uDE35"); // 😵
		EMOJI.put("теща", "\uD83D\uDE31"); // 😱
		EMOJI.put("тёща", "\uD83D\uDE31"); // 😱
		EMOJI.put("муж", "\uD83D\uDE31"); // 😱

		EMOJI.put("концерт", "\uD83E\uDD18"); // 🤘
		// "рок" is also a substring of "урок", so a text containing "урок" can gain both 🙇 and 🤘,
		// subject to the five-emoji limit.
		EMOJI.put("рок", "\uD83E\uDD18"); // 🤘
		EMOJI.put("лекци", "\uD83D\uDC42"); // 👂
		EMOJI.put("заняти", "\uD83D\uDC42"); // 👂
		EMOJI.put("поиск", "\uD83D\uDC40"); // 👀
		EMOJI.put("смотр", "\uD83D\uDC40"); // 👀
		EMOJI.put("пикап", "\uD83D\uDC59"); // 👙
		EMOJI.put("девушк", "\uD83D\uDC59"); // 👙
		EMOJI.put("командировк", "\uD83D\uDC59"); // 👙

		EMOJI.put("важн", "\uD83D\uDD25"); // 🔥
		EMOJI.put("забыть", "\uD83D\uDD25"); // 🔥
		EMOJI.put("забуд", "\uD83D\uDD25"); // 🔥
		EMOJI.put("начальник", "\uD83D\uDD25"); // 🔥
		EMOJI.put("шеф", "\uD83D\uDD25"); // 🔥

		EMOJI.put("рождения", "\uD83C\uDF82"); // 🎂
		EMOJI.put("вставай", "\u23F0"); // ⏰
		EMOJI.put("встать", "\u23F0"); // ⏰
		EMOJI.put("подъём", "\u23F0"); // ⏰
		EMOJI.put("подъем", "\u23F0"); // ⏰

		EMOJI.put("новый год", "\uD83C\uDF85"); // 🎅
		EMOJI.put("новогод", "\uD83C\uDF85"); // 🎅
		// The value carries a skin-tone modifier after the base emoji and is appended as one
		// string.
		EMOJI.put("танцы", "\uD83D\uDC83\uD83C\uDFFB"); // 💃
		EMOJI.put("танец", "\uD83D\uDC83\uD83C\uDFFB"); // 💃
		EMOJI.put("свидание", "\uD83D\uDC91"); // 💑
		EMOJI.put("маникюр", "\uD83D\uDC85\uD83C\uDFFB"); // 💅
		EMOJI.put("педикюр", "\uD83D\uDC85\uD83C\uDFFB"); // 💅

		EMOJI.put("любим", "\u2764"); // ❤
		EMOJI.put("любов", "\u2764"); // ❤
		EMOJI.put("одежд", "\uD83D\uDC55"); // 👕
		EMOJI.put("вещи", "\uD83D\uDC55"); // 👕
		EMOJI.put("покупки", "\uD83D\uDECD"); // 🛍
		EMOJI.put("купить", "\uD83D\uDECD"); // 🛍
		EMOJI.put("праздник", "\uD83D\uDC51"); // 👑
		EMOJI.put("вечеринк", "\uD83D\uDC51"); // 👑

		EMOJI.put("учёба", "\uD83C\uDF93"); // 🎓
		EMOJI.put("учеба", "\uD83C\uDF93"); // 🎓
		EMOJI.put("учить", "\uD83C\uDF93"); // 🎓

		EMOJI.put("море", "\uD83D\uDC2C"); // 🐬
		EMOJI.put("океан", "\uD83D\uDC2C"); // 🐬
		EMOJI.put("цвет", "\uD83C\uDF37"); // 🌷
		EMOJI.put("ёлка", "\uD83C\uDF32"); // 🌲
		EMOJI.put("елка", "\uD83C\uDF32"); // 🌲
		EMOJI.put("отдых", "\uD83C\uDF34"); // 🌴
		EMOJI.put("отдохн", "\uD83C\uDF34"); // 🌴


		// "россия" contains "росси" and both map to the same flag, so at most one 🇷🇺 is added for
		// them.
		EMOJI.put("россия", "\uD83C\uDDF7\uD83C\uDDFA"); // 🇷🇺
		EMOJI.put("росси", "\uD83C\uDDF7\uD83C\uDDFA"); // 🇷🇺
		EMOJI.put("русск", "\uD83C\uDDF7\uD83C\uDDFA"); // 🇷🇺

		// "гонк" is put again later with 🏎, which replaces 🏁; "гоноч" and "формула" still map to
		// 🏁.
		EMOJI.put("гонк", "\uD83C\uDFC1"); // флаг финиша
		EMOJI.put("гоноч", "\uD83C\uDFC1"); // флаг финиша
		EMOJI.put("формула", "\uD83C\uDFC1"); // флаг финиша

		EMOJI.put("метро", "\u24C2"); // Ⓜ
		EMOJI.put("кино", "\uD83C\uDFA6"); // 🎦

		EMOJI.put("солнц", "\uD83D\uDD05"); // 🔅
		EMOJI.put("солнеч", "\uD83D\uDD05"); // 🔅

		EMOJI.put("повтор", "\uD83D\uDD01"); // 🔁
		EMOJI.put("регулярн", "\uD83D\uDD01"); // 🔁
		EMOJI.put("кажды", "\uD83D\uDD01"); // 🔁

		EMOJI.put("биолог", "\u2623"); // ☣
		EMOJI.put("вирус", "\u2623"); // ☣
		EMOJI.put("болезн", "\u2623"); // ☣
		EMOJI.put("зараз", "\u2623"); // ☣
		EMOJI.put("заболе", "\u2623"); // ☣
		EMOJI.put("радиация", "\u2622"); // ☢
		EMOJI.put("радиоактив", "\u2622"); // ☢
		EMOJI.put("опасн", "\u2622"); // ☢

		EMOJI.put("багаж", "\uD83D\uDEC4"); // 🛄
		EMOJI.put("дорог", "\uD83D\uDEC4"); // 🛄

		EMOJI.put("внимание", "\uD83D\uDD25"); // 🔥
		EMOJI.put("провер", "\uD83D\uDD25"); // 🔥
		EMOJI.put("узнат", "\uD83D\uDD25"); // 🔥

		EMOJI.put("банкомат", "\uD83C\uDFE7"); // 🏧
		// "офис" is put again later with 🏢, which replaces 📎.
		EMOJI.put("офис", "\uD83D\uDCCE"); // 📎
		EMOJI.put("пластиковая карт", "\uD83D\uDCB3"); // 💳
		EMOJI.put("пластиковую карт", "\uD83D\uDCB3"); // 💳
		EMOJI.put("ой карт", "\uD83D\uDCB3"); // 💳
		// A text with "деньги" also contains "деньг", which maps to 😀; because the values differ,
		// both 💰 and 😀 may be appended.
		EMOJI.put("деньги", "\uD83D\uDCB0"); // 💰
		EMOJI.put("денег", "\uD83D\uDCB0"); // 💰

		EMOJI.put("книг", "\uD83D\uDCDA"); // 📚
		EMOJI.put("свет", "\uD83D\uDCA1"); // 💡
		EMOJI.put("видео", "\uD83C\uDFA5"); // 🎥
		EMOJI.put("фото", "\uD83D\uDCF8"); // 📸
		EMOJI.put("теле", "\uD83D\uDCFA"); // 📺
		EMOJI.put("диск", "\uD83D\uDCBF"); // 💿
		EMOJI.put("комп", "\uD83D\uDCBB"); // 💻
		EMOJI.put("батарейк", "\uD83D\uDD0B"); // 🔋
		EMOJI.put("принтер", "\uD83D\uDCE0"); // 📠
		EMOJI.put("печат", "\uD83D\uDCE0"); // 📠
		EMOJI.put("позвонить", "\u260E"); // ☎

		EMOJI.put("музык", "\uD83C\uDFB8"); // 🎸
		EMOJI.put("песн", "\uD83C\uDFB8"); // 🎸
		EMOJI.put("радио", "\uD83D\uDCFB"); // 📻
		EMOJI.put("караоке", "\uD83C\uDF99"); // 🎙
		// alarm-clock
		EMOJI.put("разбуди", "\uD83D\uDD14"); // 🔔
		// The value is four suit symbols in one string, so it counts as one emoji towards the
		// limit of five.
		EMOJI.put("карты", "\u2663\uFE0F\u2666\uFE0F\u2665\uFE0F\u2660"); // ♣️♦️♥️♠
		EMOJI.put("игра", "\uD83C\uDFAE"); // 🎮

		EMOJI.put("мотоцикл", "\uD83C\uDFCD"); // 🏍
		EMOJI.put("гонк", "\uD83C\uDFCE"); // 🏎
		EMOJI.put("вело", "\uD83D\uDEB2"); // 🚲
		EMOJI.put("спортзал", "\uD83C\uDFCB"); // 🏋
		EMOJI.put("бассейн", "\uD83C\uDFCA"); // 🏊
		EMOJI.put("лошад", "\uD83C\uDFC7"); // 🏇
		EMOJI.put("конны", "\uD83C\uDFC7"); // 🏇

		EMOJI.put("сёрфинг", "\uD83C\uDFC4"); // 🏄
		EMOJI.put("серфинг", "\uD83C\uDFC4"); // 🏄
		EMOJI.put("сноуборд", "\uD83C\uDFC2"); // 🏂
		EMOJI.put("лыжи", "\u26F7"); // ⛷
		EMOJI.put("рыбалк", "\uD83C\uDFA3"); // 🎣
		EMOJI.put("коньки", "\u26F8"); // ⛸
		EMOJI.put("каток", "\u26F8"); // ⛸
		EMOJI.put("хоккей", "\u26F8"); // ⛸
		EMOJI.put("гольф", "\uD83C\uDFCC"); // 🏌
		EMOJI.put("карате", "\uD83E\uDD4B"); // 🥋
		EMOJI.put("бокс", "\uD83E\uDD4A"); // 🥊
		EMOJI.put("боулинг", "\uD83C\uDFB3"); // 🎳
		EMOJI.put("биллиард", "\uD83C\uDFB1"); // 🎱
		EMOJI.put("теннис", "\uD83C\uDFBE"); // 🎾
		EMOJI.put("волейбол", "\uD83C\uDFD0"); // 🏐
		EMOJI.put("баскетбол", "\uD83C\uDFC0"); // 🏀
		EMOJI.put("футбол", "\u26BD"); // ⚽
		EMOJI.put("приз", "\uD83C\uDFC6"); // 🏆
		EMOJI.put("воздушный шар", "\uD83C\uDF88"); // 🎈
		EMOJI.put("воздушные шар", "\uD83C\uDF88"); // 🎈
		EMOJI.put("салют", "\uD83C\uDF86"); // 🎆
		EMOJI.put("фейерверк", "\uD83C\uDF86"); // 🎆
		// The same key and value were already put above; this put leaves the table unchanged.
		EMOJI.put("хэллоуин", "\uD83C\uDF83"); // 🎃
		EMOJI.put("снег", "\u2744"); // ❄
		EMOJI.put("электричес", "\u26A1"); // ⚡

		EMOJI.put("пляж", "\u26F1"); // ⛱
		EMOJI.put("зонт", "\u2614"); // ☔
		EMOJI.put("дожд", "\uD83C\uDF27"); // 🌧
		EMOJI.put("луна", "\uD83C\uDF1B"); // 🌛
		EMOJI.put("луну", "\uD83C\uDF1B"); // 🌛
		EMOJI.put("луние", "\uD83C\uDF1B"); // 🌛

		EMOJI.put("часы", "\u231A"); // ⌚
		EMOJI.put("самолёт", "\u2708"); // ✈
		EMOJI.put("самолет", "\u2708"); // ✈
		EMOJI.put("корабл", "\uD83D\uDEA2"); // 🚢

		EMOJI.put("машин", "\uD83D\uDE97"); // 🚗
		// Repeats an earlier key with the same value, so the table does not change.
		EMOJI.put("такси", "\uD83D\uDE95"); // 🚕
		EMOJI.put("театр", "\uD83C\uDFAD"); // 🎭

		EMOJI.put("картин", "\uD83C\uDFA8"); // 🎨
		EMOJI.put("банк", "\uD83C\uDFE6"); // 🏦

		EMOJI.put("больниц", "\uD83C\uDFE5"); // 🏥
		EMOJI.put("клиник", "\uD83C\uDFE5"); // 🏥
		EMOJI.put("врач", "\uD83C\uDFE5"); // 🏥

		EMOJI.put("офис", "\uD83C\uDFE2"); // 🏢
		EMOJI.put("работ", "\uD83C\uDFE2"); // 🏢
		EMOJI.put("дач", "\uD83C\uDFE1"); // 🏡
		EMOJI.put("дом", "\uD83C\uDFE0"); // 🏠

		EMOJI.put("пиво", "\uD83C\uDF7A"); // 🍺
		EMOJI.put("шампанское", "\uD83C\uDF7E"); // 🍾
		EMOJI.put("вино", "\uD83C\uDF77"); // 🍷
		EMOJI.put("молоко", "\uD83C\uDF7C"); // 🍼
		EMOJI.put("кофе", "\u2615"); // ☕
		EMOJI.put("мёд", "\uD83C\uDF6F"); // 🍯
		EMOJI.put("мед", "\uD83C\uDF6F"); // 🍯
		EMOJI.put("конфет", "\uD83C\uDF6C"); // 🍬
		EMOJI.put("торт", "\uD83C\uDF70"); // 🍰
		EMOJI.put("суши", "\uD83C\uDF63"); // 🍣
		EMOJI.put("мороженое", "\uD83C\uDF66"); // 🍦

		EMOJI.put("яйц", "\uD83E\uDD5A"); // 🥚
		EMOJI.put("яиц", "\uD83E\uDD5A"); // 🥚

		EMOJI.put("огуре", "\uD83E\uDD52"); // 🥒
		EMOJI.put("морков", "\uD83E\uDD55"); // 🥕
		EMOJI.put("помидор", "\uD83C\uDF45"); // 🍅
		EMOJI.put("томат", "\uD83C\uDF45"); // 🍅
		EMOJI.put("клубник", "\uD83C\uDF53"); // 🍓
		EMOJI.put("зоопарк", "\uD83D\uDC2F"); // 🐯
		EMOJI.put("купальник", "\uD83D\uDC59"); // 👙
		EMOJI.put("очки", "\uD83D\uDD76"); // 🕶
		EMOJI.put("обувь", "\uD83D\uDC5F"); // 👟
		EMOJI.put("туфл", "\uD83D\uDC5F"); // 👟
		EMOJI.put("ботин", "\uD83D\uDC5F"); // 👟

		EMOJI.put("хорош", "\uD83D\uDC4D"); // 👍
		EMOJI.put("супер", "\uD83D\uDC4D"); // 👍

		EMOJI.put("плох", "\uD83D\uDC4E"); // 👎
		EMOJI.put("отстой", "\uD83D\uDC4E"); // 👎

		EMOJI.put("свадьба", "\uD83D\uDC70"); // 👰
		EMOJI.put("невест", "\uD83D\uDC70"); // 👰

		EMOJI.put("ребён", "\uD83D\uDC76"); // 👶
		EMOJI.put("ребен", "\uD83D\uDC76"); // 👶
		EMOJI.put("детск", "\uD83D\uDC76"); // 👶
		EMOJI.put("сын", "\uD83D\uDC76"); // 👶
		EMOJI.put("доч", "\uD83D\uDC76"); // 👶
		EMOJI.put("купать", "\uD83D\uDEBF"); // 🚿
		EMOJI.put("баня", "\uD83D\uDEBF"); // 🚿
		EMOJI.put("баню", "\uD83D\uDEBF"); // 🚿
		EMOJI.put("спать", "\uD83D\uDE34"); // 😴 zzz

		EMOJI.put("краб", "\uD83D\uDC19"); // 🐙
		EMOJI.put("кревет", "\uD83D\uDC19"); // 🐙
		EMOJI.put("кривет", "\uD83D\uDC19"); // 🐙
		EMOJI.put("осминог", "\uD83D\uDC19"); // 🐙

		EMOJI.put("картошк", "\uD83E\uDD54"); // 🥔

		EMOJI.put("картоф", "\uD83E\uDD54"); // 🥔
		EMOJI.put("кукуруз", "\uD83C\uDF3D"); // 🌽
		EMOJI.put("сиськ", "\uD83D\uDC59"); // 👙
		EMOJI.put("бикин", "\uD83D\uDC59"); // 👙
		EMOJI.put("груд", "\uD83D\uDC59"); // 👙
		// поцеловать
		EMOJI.put("губ", "\uD83D\uDC8B"); // 💋
		// доброе утро / день / вечер
		EMOJI.put("добр", "\uD83D\uDE01"); // 😁
		EMOJI.put("нести", "\uD83D\uDE4B\u200D"); // 🙋
		EMOJI.put("справк", "\uD83D\uDCC3"); // 📃


		EMOJI.put("водо", "\uD83D\uDEBF"); // 🚿
		EMOJI.put("электро", "\u26A1"); // ⚡
		EMOJI.put("газ", "\uD83D\uDD25"); // 🔥
		EMOJI.put("мусор", "\uD83D\uDC37"); // 🐷

		EMOJI.put("счет", "\uD83D\uDD16"); // 🔖
		EMOJI.put("счёт", "\uD83D\uDD16"); // 🔖

		EMOJI.put("сообщ", "\uD83D\uDC8C"); // 💌
		EMOJI.put("копия", "\uD83D\uDC6F"); // 👯
		EMOJI.put("копии", "\uD83D\uDC6F"); // 👯
		EMOJI.put("копию", "\uD83D\uDC6F"); // 👯

		EMOJI.put("инспект", "\uD83D\uDD75"); // 🕵
		EMOJI.put("хирург", "\uD83D\uDC68\u200D\uD83D\uDD2C"); // 👨‍🔬
		EMOJI.put("водит", "\uD83D\uDC68\u200D\uD83D\uDD27"); // 👨‍🔧
	};
	/**
	 * Add up to 5 new emoji characters to the text.
	 * @return text with added emoji characters or
	 *         text with one "random" existing emoji character
	 */
	@Override
	public String process(String text) {
		// Builds on the whole input so the result always starts with the unchanged text; a null
		// text makes this constructor throw NullPointerException.
		StringBuilder out = new StringBuilder(text);
		// A live view of the table, not a copy; nothing writes to the table during the loop.
		Set<String> keys = EMOJI.keySet();
		// Holds emoji values already appended, not keys, so several keys that share an emoji add
		// it only once.
		Set<String> found = new HashSet<>();
		// Walks every key in the map's iteration order. With the five-emoji limit, that order
		// decides which matches are kept when more than five distinct emoji match. E.g. six
		// distinct matches keep whichever five come first in iteration.
		for (String key : keys) {
			String val = EMOJI.get(key);
			// Checking the value before the substring search skips keys whose emoji is already in
			// the output, avoiding a scan of the text for them.
			if (found.contains(val)) continue;
			// Plain substring test anywhere in the text, without word boundaries.
			if (text.contains(key)) {
				found.add(val);
				out.append(" ");
				out.append(val);
				// Stops after the fifth distinct emoji, so at most five are appended. E.g. "купить
				// хлеб маме" matches "купить", "хлеб" and "маме" and gets three emoji.
				if (found.size() >= 5) break;
			}
		}
		// Only when no key occurred in the text, including empty text, is a fallback emoji added,
		// so the result always has at least one emoji.
		if (found.isEmpty()) {
			// taking abs of the remainder keeps the index in range even for Integer.MIN_VALUE hashes
			int i = Math.abs(text.hashCode() % EMOJI.size());
			out.append(" ");
			// values() has one entry per key, so an emoji shared by many keys, such as 💰, is
			// proportionally more likely to be picked as the fallback. The array is rebuilt on
			// every call that reaches this branch.
			out.append(EMOJI.values().toArray()[i]);
		}

		// Returns the input followed by one or more space-prefixed emoji; the input text itself is
		// never shortened or edited.
		return out.toString();
	}
}
