/*
 * Converts a locale string into the numeric language code, held as a decimal string, that the rest
 * of the package uses. The constants form the code table. transitionLanguage walks an if-else
 * chain that compares its argument with one locale string per code and returns the code of the
 * branch that matches, or the default. The class holds no state and each call is independent, so
 * it can be called from any thread.
 */
package com.torlazo.hpe.util;

import java.util.Locale;

/*
┌───────────────────────────────────────────────────┐
│       HPNS         | language  | note             |
├───────────────────────────────────────────────────┤
│       0            | Default   |                  |
│       1            | English   |                  |
│       2            | TrChinese |                  |
│       3            | Chinese   |                  |
│       4            | Thai      |                  |
└───────────────────────────────────────────────────┘
*/

public class HpnsLanguageMap {
	/**
	 * Codes run without gaps from "0" to "79" and each appears once; they are strings, not ints,
	 * so callers compare them with equals, and sorting them as text puts "10" before "2".
	 */
	public static final String HPNS_LANG_DEFAULT		= "0";
	public static final String HPNS_LANG_ENGLISH		= "1";
	public static final String HPNS_LANG_TR_CHINESE		= "2";
	public static final String HPNS_LANG_SM_CHINESE		= "3";
	public static final String HPNS_LANG_THAI			= "4";
	/**
	 * Codes from "5" up are not in the table above; each of them is produced by exactly one branch
	 * of transitionLanguage.
	 */
	public static final String HPNS_LANG_SPANISH		= "5";
	public static final String HPNS_LANG_FRENCH			= "6";
	public static final String HPNS_LANG_GERMAN			= "7";
	public static final String HPNS_LANG_RUSSIAN		= "8";
	public static final String HPNS_LANG_ITALIAN		= "9";
	public static final String HPNS_LANG_ARABIC			= "10";
	public static final String HPNS_LANG_PORTUGUESE		= "11";
	public static final String HPNS_LANG_TURKISH		= "12";
	public static final String HPNS_LANG_VIETNAMESE		= "13";
	public static final String HPNS_LANG_INDONESIAN		= "14";
	public static final String HPNS_LANG_MALAY			= "15";
	public static final String HPNS_LANG_HINDI			= "16";
	public static final String HPNS_LANG_DANISH			= "17";
	public static final String HPNS_LANG_CZECH			= "18";
	public static final String HPNS_LANG_POLISH			= "19";
	public static final String HPNS_LANG_HUNGARIAN		= "20";
	public static final String HPNS_LANG_FINNISH		= "21";
	public static final String HPNS_LANG_NORWEGIAN		= "22";
	public static final String HPNS_LANG_SLOVAK			= "23";
	public static final String HPNS_LANG_DUTCH			= "24";
	public static final String HPNS_LANG_SWEDISH		= "25";
	public static final String HPNS_LANG_CROATIAN		= "26";
	public static final String HPNS_LANG_ROMANIAN		= "27";
	public static final String HPNS_LANG_SLOVENIAN		= "28";
	public static final String HPNS_LANG_GREEK			= "29";
	public static final String HPNS_LANG_HEBREW			= "30";
	public static final String HPNS_LANG_BULGARIAN		= "31";
	public static final String HPNS_LANG_MARATHI		= "32";
	public static final String HPNS_LANG_PERSIAN		= "33";
	public static final String HPNS_LANG_URDU			= "34";
	public static final String HPNS_LANG_TAMIL			= "35";
	public static final String HPNS_LANG_BENGALI		= "36";
	public static final String HPNS_LANG_PUNJABI		= "37";
	public static final String HPNS_LANG_TELUGU			= "38";
	public static final String HPNS_LANG_UKRAINIAN		= "39";
	public static final String HPNS_LANG_GUJARATI		= "40";
	public static final String HPNS_LANG_KANNADA		= "41";
	public static final String HPNS_LANG_ZULU			= "42";
	public static final String HPNS_LANG_XHOSA			= "43";
	public static final String HPNS_LANG_SWAHILI		= "44";
	public static final String HPNS_LANG_AFRIKAANS		= "45";
	public static final String HPNS_LANG_LITHUANIAN		= "46";
	public static final String HPNS_LANG_LATVIAN		= "47";
	public static final String HPNS_LANG_ESTONIAN		= "48";
	public static final String HPNS_LANG_ARMENIAN		= "49";
	public static final String HPNS_LANG_GEORGIAN		= "50";
	public static final String HPNS_LANG_MOLDOVAN		= "51";
	public static final String HPNS_LANG_MALAYALAM		= "52";
	public static final String HPNS_LANG_ORIYA			= "53";
	public static final String HPNS_LANG_ALBANIAN		= "54";
	public static final String HPNS_LANG_ASSAMESE		= "55";
	public static final String HPNS_LANG_AZERBAIJANI	= "56";
	/**
	 * Reached only by the exact string "zh_HK"; Chinese for Taiwan and mainland China get "2" and
	 * "3" through the Locale constants.
	 */
	public static final String HPNS_LANG_HK_CHINESE		= "57";
	public static final String HPNS_LANG_CATALAN		= "58";
	public static final String HPNS_LANG_CA_FRENCH		= "59";
	public static final String HPNS_LANG_ICELANDIC		= "60";
	/**
	 * SA_SPANISH and SA_PORTUGUESE come from "es_SA" and "pt_BR", while "es_ES" and "pt_PT" give
	 * "5" and "11".
	 */
	public static final String HPNS_LANG_SA_SPANISH		= "61";
	public static final String HPNS_LANG_MACEDONIAN		= "62";
	public static final String HPNS_LANG_SA_PORTUGUESE	= "63";
	public static final String HPNS_LANG_SERBIAN		= "64";
	public static final String HPNS_LANG_SESOTHO		= "65";
	public static final String HPNS_LANG_TAGALOG		= "66";
	public static final String HPNS_LANG_UK_ENGLISH		= "67";
	public static final String HPNS_LANG_HAUSA			= "68";
	public static final String HPNS_LANG_YORUBA			= "69";
	public static final String HPNS_LANG_KAZAK			= "70";
	public static final String HPNS_LANG_BASQUE			= "71";
	public static final String HPNS_LANG_FILIPINO		= "72";
	public static final String HPNS_LANG_GALICIAN		= "73";
	public static final String HPNS_LANG_IGBO			= "74";
	public static final String HPNS_LANG_IRISH			= "75";
	public static final String HPNS_LANG_MYANMAR		= "76";
	public static final String HPNS_LANG_LAO			= "77";
	public static final String HPNS_LANG_KHMER			= "78";
	/**
	 * The highest code. A new language needs a new constant here and a matching branch before the
	 * final else, or its locale keeps returning "0".
	 */
	public static final String HPNS_LANG_KOREAN			= "79";

	/**
	 * Maps a locale string in Locale.toString() form, with language and country joined by an
	 * underscore, to one of the codes above. Matching is exact and case-sensitive on the whole
	 * string, so "en_us", "en" or "en_AU" all give "0". A null argument throws
	 * NullPointerException from compareTo, and an empty string gives "0".
	 */
	public static String transitionLanguage(String language) {
		// Starts at the default, so any string that no branch matches returns "0".
		String langIndex = HPNS_LANG_DEFAULT;
		// compareTo gives 0 only when both strings are equal character for character; for a
		// non-null argument this is the same test as equals. Locale.US.toString() is "en_US", so
		// "en_US" returns "1".
		if (Locale.US.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_ENGLISH;
		} else if (Locale.TRADITIONAL_CHINESE.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_TR_CHINESE;
		} else if (Locale.SIMPLIFIED_CHINESE.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_SM_CHINESE;
		} else if ("th_TH".compareTo(language) == 0) {
			langIndex = HPNS_LANG_THAI;
		} else if ("es_ES".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SPANISH;
		} else if (Locale.FRANCE.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_FRENCH;
		} else if (Locale.GERMANY.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_GERMAN;
		} else if ("ru_RU".compareTo(language) == 0) {
			langIndex = HPNS_LANG_RUSSIAN;
		} else if ("it_IT".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ITALIAN;
		} else if ("ar_SA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ARABIC;
		} else if ("pt_PT".compareTo(language) == 0) {
			langIndex = HPNS_LANG_PORTUGUESE;
		} else if ("tr_TR".compareTo(language) == 0) {
			langIndex = HPNS_LANG_TURKISH;
		} else if ("vi_VN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_VIETNAMESE;
		} else if ("id_ID".compareTo(language) == 0) {
			langIndex = HPNS_LANG_INDONESIAN;
		} else if ("ms_MY".compareTo(language) == 0) {
			langIndex = HPNS_LANG_MALAY;
		} else if ("hi_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_HINDI;
		} else if ("da_DK".compareTo(language) == 0) {
			langIndex = HPNS_LANG_DANISH;
		} else if ("cs_CZ".compareTo(language) == 0) {
			langIndex = HPNS_LANG_CZECH;
		} else if ("pl_PL".compareTo(language) == 0) {
			langIndex = HPNS_LANG_POLISH;
		} else if ("hu_HU".compareTo(language) == 0) {
			langIndex = HPNS_LANG_HUNGARIAN;
		} else if ("fi_FI".compareTo(language) == 0) {
			langIndex = HPNS_LANG_FINNISH;
		} else if ("nb_NO".compareTo(language) == 0) {
			langIndex = HPNS_LANG_NORWEGIAN;
		} else if ("sk_SK".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SLOVAK;
		} else if ("nl_NL".compareTo(language) == 0) {
			langIndex = HPNS_LANG_DUTCH;
		} else if ("sv_SE".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SWEDISH;
		} else if ("hr_HR".compareTo(language) == 0) {
			langIndex = HPNS_LANG_CROATIAN;
		} else if ("ro_RO".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ROMANIAN;
		} else if ("sl_SI".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SLOVENIAN;
		} else if ("el_GR".compareTo(language) == 0) {
			langIndex = HPNS_LANG_GREEK;
		} else if ("he_IL".compareTo(language) == 0) {
			langIndex = HPNS_LANG_HEBREW;
		} else if ("bg_BG".compareTo(language) == 0) {
			langIndex = HPNS_LANG_BULGARIAN;
		} else if ("mr_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_MARATHI;
		} else if ("fa_IR".compareTo(language) == 0) {
			langIndex = HPNS_LANG_PERSIAN;
		} else if ("ur_PK".compareTo(language) == 0) {
			langIndex = HPNS_LANG_URDU;
		} else if ("ta_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_TAMIL;
		} else if ("bn_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_BENGALI;
		} else if ("pa_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_PUNJABI;
		} else if ("te_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_TELUGU;
		} else if ("uk_UA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_UKRAINIAN;
		} else if ("gu_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_GUJARATI;
		} else if ("kn_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_KANNADA;
		} else if ("zu_ZA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ZULU;
		} else if ("xh_ZA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_XHOSA;
		} else if ("sw_TZ".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SWAHILI;
		} else if ("af_NA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_AFRIKAANS;
		} else if ("lt_LT".compareTo(language) == 0) {
			langIndex = HPNS_LANG_LITHUANIAN;
		} else if ("lv_LV".compareTo(language) == 0) {
			langIndex = HPNS_LANG_LATVIAN;
		} else if ("et_EE".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ESTONIAN;
		} else if ("hy_AM".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ARMENIAN;
		} else if ("ka_GE".compareTo(language) == 0) {
			langIndex = HPNS_LANG_GEORGIAN;
		} else if ("mo_MD".compareTo(language) == 0) {
			langIndex = HPNS_LANG_MOLDOVAN;
		} else if ("ml_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_MALAYALAM;
		} else if ("or_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ORIYA;
		} else if ("sq_AL".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ALBANIAN;
		} else if ("as_IN".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ASSAMESE;
		} else if ("az_AZ".compareTo(language) == 0) {
			langIndex = HPNS_LANG_AZERBAIJANI;
		} else if ("zh_HK".compareTo(language) == 0) {
			langIndex = HPNS_LANG_HK_CHINESE;
		} else if ("ca_ES".compareTo(language) == 0) {
			langIndex = HPNS_LANG_CATALAN;
		} else if ("fr_CA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_CA_FRENCH;
		} else if ("is_IS".compareTo(language) == 0) {
			langIndex = HPNS_LANG_ICELANDIC;
		} else if ("es_SA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SA_SPANISH;
		} else if ("mk_MK".compareTo(language) == 0) {
			langIndex = HPNS_LANG_MACEDONIAN;
		} else if ("pt_BR".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SA_PORTUGUESE;
		} else if ("sr_RS".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SERBIAN;
		} else if ("st_ST".compareTo(language) == 0) {
			langIndex = HPNS_LANG_SESOTHO;
		} else if ("tl_PH".compareTo(language) == 0) {
			langIndex = HPNS_LANG_TAGALOG;
		} else if (Locale.UK.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_UK_ENGLISH;
		} else if ("ha_NG".compareTo(language) == 0) {
			langIndex = HPNS_LANG_HAUSA;
		} else if ("yo_NG".compareTo(language) == 0) {
			langIndex = HPNS_LANG_YORUBA;
		} else if ("kk_KZ".compareTo(language) == 0) {
			langIndex = HPNS_LANG_KAZAK;
		} else if ("eu_ES".compareTo(language) == 0) {
			langIndex = HPNS_LANG_BASQUE;
		} else if ("fil_PH".compareTo(language) == 0) {
			langIndex = HPNS_LANG_FILIPINO;
		} else if ("gl_ES".compareTo(language) == 0) {
			langIndex = HPNS_LANG_GALICIAN;
		} else if ("ig_NG".compareTo(language) == 0) {
			langIndex = HPNS_LANG_IGBO;
		} else if ("ga_IE".compareTo(language) == 0) {
			langIndex = HPNS_LANG_IRISH;
		} else if ("my_MM".compareTo(language) == 0) {
			langIndex = HPNS_LANG_MYANMAR;
		} else if ("lo_LA".compareTo(language) == 0) {
			langIndex = HPNS_LANG_LAO;
		} else if ("km_KH".compareTo(language) == 0) {
			langIndex = HPNS_LANG_KHMER;
		} else if (Locale.KOREA.toString().compareTo(language) == 0) {
			langIndex = HPNS_LANG_KOREAN;
		} else {
			langIndex = HPNS_LANG_DEFAULT;
		}
		
		// When the method returns, the result is one of the constants from "0" to "79"; an unknown
		// locale and the explicit default both come back as "0".
		return langIndex;
	}
}
