/*
 * Lists countries, each with a two-letter ISO code, an international calling code, and either one
 * mobile code or an array of them. Static lookups map a number prefix, a mobile code, an ordinal
 * or an ISO code back to a constant. Each lookup scans values() in declaration order and returns
 * the first hit or null, so where codes repeat, the earlier constant wins and reordering constants
 * changes results. fromMobilePrefix reads the first three digits of a number and passes them to
 * fromMobileCode, while getDialPrefix formats the calling code as a "+" string.
 */
package com.brivavex.rcs.core.utils;

import android.text.TextUtils;

public enum Country {
    /**
     * A constant given an int[] keeps its codes in mMobileCodes and leaves mMobileCode at 0. A
     * constant given one int keeps mMobileCodes null. fromMobileCode checks whichever of the two
     * is set.
     */
    UNITED_STATES("US", 1, new int[] {310, 311, 312, 313, 314, 315, 316}),
    UNITED_KINGDOM("GB", 44, new int[] {234, 235}),
    GERMANY("DE", 49, 262),
    SPAIN("ES", 34, 214),
    RUSSIA("RU", 7, 250),
    ITALY("IT", 39, 222),
    AFGHANISTAN("AF", 93, 412),
    ALBANIA("AL", 355, 276),
    ALGERIA("DZ", 213, 603),
    AMERICAN_SAMOA("AS", 1, 544),
    ANDORRA("AD", 376, 213),
    ANGOLA("AO", 244, 631),
    ANGUILLA("AI", 1, 365),
    ANTIGUA_AND_BARBUDA("AG", 1, 344),
    ARGENTINA("AR", 54, 722),
    ARMENIA("AM", 374, 283),
    ARUBA("AW", 297, 363),
    /**
     * ASCENSION and ST_HELENA share the ISO code "SH", and fromIsoCode("SH") returns ASCENSION
     * because it is declared first.
     */
    ASCENSION("SH", 247, 658),
    /**
     * Mobile code 505 also appears on COCOS_ISLANDS, CHRISTMAS_ISLAND and NORFOLK_ISLAND, and
     * fromMobileCode(505) returns AUSTRALIA as the first of them.
     */
    AUSTRALIA("AU", 61, 505),
    AUSTRIA("AT", 43, 232),
    AZERBAIJAN("AZ", 994, 400),
    ALAND_ISLANDS("AX", 358, 244),
    BAHAMAS("BS", 1, 364),
    BAHRAIN("BH", 973, 426),
    BANGLADESH("BD", 880, 470),
    BARBADOS("BB", 1, 342),
    BELARUS("BY", 375, 257),
    BELGIUM("BE", 32, 206),
    BELIZE("BZ", 501, 702),
    BENIN("BJ", 229, 616),
    BERMUDA("BM", 1, 350),
    BHUTAN("BT", 975, 402),
    BOLIVIA("BO", 591, 736),
    /**
     * Code 362 is shared with CURACAO and NETHERLANDS_ANTILLES; lookups return BONAIRE.
     */
    BONAIRE("BQ", 599, 362),
    BOSNIA_AND_HERZEGOVINA("BA", 387, 218),
    BOTSWANA("BW", 267, 652),
    BRAZIL("BR", 55, 724),
    BRITISH_VIRGIN_ISLANDS("VG", 1, 348),
    BRUNEI_DARUSSALAM("BN", 673, 528),
    BULGARIA("BG", 359, 284),
    BURKINA_FASO("BF", 226, 613),
    BURUNDI("BI", 257, 642),
    CAMBODIA("KH", 855, 456),
    CAMEROON("CM", 237, 624),
    CANADA("CA", 1, 302),
    CAPE_VERDE("CV", 238, 625),
    CAYMAN_ISLANDS("KY", 1, 346),
    CENTRAL_AFRICAN_REPUBLIC("CF", 236, 623),
    CHAD("TD", 235, 622),
    CHILE("CL", 56, 730),
    CHINA("CN", 86, new int[] {460, 461}),
    COCOS_ISLANDS("CC", 61, 505),
    COLOMBIA("CO", 57, 732),
    COMOROS("KM", 269, 654),
    CONGO("CG", 242, 629),
    COOK_ISLANDS("CK", 682, 548),
    COSTA_RICA("CR", 506, 712),
    COTE_D_IVOIRE("CI", 225, 612),
    CHRISTMAS_ISLAND("CX", 61, 505),
    CROATIA("HR", 385, 219),
    CUBA("CU", 53, 368),
    CURACAO("CW", 599, 362),
    CYPRUS("CY", 357, 280),
    CZECH_REPUBLIC("CZ", 420, 230),
    CONGO_DEMOCRATIC_REPUBLIC("CD", 243, 630),
    DENMARK("DK", 45, 238),
    /**
     * The two-argument form leaves both mobile fields at their defaults, so such constants carry
     * no mobile code of their own.
     */
    DIEGO_GARCIA("DG", 246),
    DJIBOUTI("DJ", 253, 638),
    DOMINICA("DM", 1, 366),
    DOMINICAN_REPUBLIC("DO", 1, 370),
    ECUADOR("EC", 593, 740),
    EGYPT("EG", 20, 602),
    EL_SALVADOR("SV", 503, 706),
    EQUATORIAL_GUINEA("GQ", 240, 627),
    ERITREA("ER", 291, 657),
    ESTONIA("EE", 372, 248),
    ETHIOPIA("ET", 251, 636),
    FALKLAND_ISLANDS("FK", 500, 750),
    FAROE_ISLANDS("FO", 298, 288),
    FIJI("FJ", 679, 542),
    FINLAND("FI", 358, 244),
    FRANCE("FR", 33, 208),
    FRENCH_GUIANA("GF", 594, 742),
    FRENCH_POLYNESIA("PF", 689, 547),
    GABON("GA", 241, 628),
    GAMBIA("GM", 220, 607),
    GEORGIA("GE", 995, 282),
    GHANA("GH", 233, 620),
    GIBRALTAR("GI", 350, 266),
    GREECE("GR", 30, 202),
    GREENLAND("GL", 299, 290),
    GRENADA("GD", 1, 352),
    /**
     * Code 340 is shared with MARTINIQUE and ST_BARTHELEMY; lookups return GUADELOUPE.
     */
    GUADELOUPE("GP", 590, 340),
    GUAM("GU", 1, 535),
    GUATEMALA("GT", 502, 704),
    GUINEA("GN", 224, 611),
    GUINEA_BISSAU("GW", 245, 632),
    GUYANA("GY", 592, 738),
    HAITI("HT", 509, 372),
    HONDURAS("HN", 504, 708),
    HONG_KONG("HK", 852, 454),
    HUNGARY("HU", 36, 216),
    ICELAND("IS", 354, 274),
    INDIA("IN", 91, new int[] {404, 405, 406}),
    INDONESIA("ID", 62, 510),
    IRAN("IR", 98, 432),
    IRAQ("IQ", 964, 418),
    IRELAND("IE", 353, 272),
    ISRAEL("IL", 972, 425),
    JAMAICA("JM", 1, 338),
    JAPAN("JP", 81, new int[] {440, 441}),
    JORDAN("JO", 962, 416),
    KAZAKHSTAN("KZ", 7, 401),
    KENYA("KE", 254, 639),
    KIRIBATI("KI", 686, 545),
    KUWAIT("KW", 965, 419),
    KYRGYZSTAN("KG", 996, 437),
    LAOS("LA", 856, 457),
    LATVIA("LV", 371, 247),
    LEBANON("LB", 961, 415),
    LESOTHO("LS", 266, 651),
    LIBERIA("LR", 231, 618),
    LIBYA("LY", 218, 606),
    LIECHTENSTEIN("LI", 423, 295),
    LITHUANIA("LT", 370, 246),
    LUXEMBOURG("LU", 352, 270),
    MACAO("MO", 853, 455),
    MACEDONIA("MK", 389, 294),
    MADAGASCAR("MG", 261, 646),
    MALAWI("MW", 265, 650),
    MALAYSIA("MY", 60, 502),
    MALDIVES("MV", 960, 472),
    MALI("ML", 223, 610),
    MALTA("MT", 356, 278),
    MARSHALL_ISLANDS("MH", 692, 551),
    MARTINIQUE("MQ", 596, 340),
    MAURITANIA("MR", 222, 609),
    MAURITIUS("MU", 230, 617),
    MAYOTTE("YT", 262, 654),
    MEXICO("MX", 52, 334),
    MICRONESIA("FM", 691, 550),
    MOLDOVA("MD", 373, 259),
    MONACO("MC", 377, 212),
    MONGOLIA("MN", 976, 428),
    MONTENEGRO("ME", 382, 297),
    MONTSERRAT("MS", 1, 354),
    MOROCCO("MA", 212, 604),
    MOZAMBIQUE("MZ", 258, 643),
    MYANMAR("MM", 95, 414),
    NAMIBIA("NA", 264, 649),
    NAURU("NR", 674, 536),
    NEPAL("NP", 977, 429),
    NETHERLANDS("NL", 31, 204),
    NETHERLANDS_ANTILLES("AN", 599, 362),
    NEW_CALEDONIA("NC", 687, 546),
    NEW_ZEALAND("NZ", 64, 530),
    NICARAGUA("NI", 505, 710),
    NIGER("NE", 227, 614),
    NIGERIA("NG", 234, 621),
    NIUE("NU", 683, 555),
    NORFOLK_ISLAND("NF", 672, 505),
    NORTH_KOREA("KP", 850, 467),
    NORTHERN_MARIANA_ISLANDS("MP", 1, 534),
    NORWAY("NO", 47, 242),
    OMAN("OM", 968, 422),
    PAKISTAN("PK", 92, 410),
    PALAU("PW", 680, 552),
    PALESTINIAN_TERRITORY("PS", 970, 425),
    PANAMA("PA", 507, 714),
    PAPUA_NEW_GUINEA("PG", 675, 537),
    PARAGUAY("PY", 595, 744),
    PERU("PE", 51, 716),
    PHILIPPINES("PH", 63, 515),
    POLAND("PL", 48, 260),
    PORTUGAL("PT", 351, 268),
    PUERTO_RICO("PR", 1, 330),
    QATAR("QA", 974, 427),
    REUNION("RE", 262, 647),
    ROMANIA("RO", 40, 226),
    RWANDA("RW", 250, 635),
    SAMOA("WS", 685, 549),
    SAN_MARINO("SM", 378, 292),
    SAO_TOME_AND_PRINCIPE("ST", 239, 626),
    SAUDI_ARABIA("SA", 966, 420),
    SENEGAL("SN", 221, 608),
    SERBIA("RS", 381, 220),
    SEYCHELLES("SC", 248, 633),
    SIERRA_LEONE("SL", 232, 619),
    SINGAPORE("SG", 65, 525),
    SLOVAKIA("SK", 421, 231),
    SLOVENIA("SI", 386, 293),
    SOLOMON_ISLANDS("SB", 677, 540),
    SOMALIA("SO", 252, 637),
    SOUTH_AFRICA("ZA", 27, 655),
    SOUTH_KOREA("KR", 82, 450),
    SOUTH_SUDAN("SS", 211),
    SRI_LANKA("LK", 94, 413),
    ST_BARTHELEMY("BL", 590, 340),
    ST_HELENA("SH", 290),
    ST_KITTS_AND_NEVIS("KN", 1, 356),
    ST_LUCIA("LC", 1, 358),
    ST_PIERRE_AND_MIQUELON("PM", 508, 308),
    ST_VINCENT_AND_THE_GRENADINES("VC", 1, 360),
    SUDAN("SD", 249, 634),
    SURINAME("SR", 597, 746),
    SWAZILAND("SZ", 268, 653),
    SWEDEN("SE", 46, 240),
    SWITZERLAND("CH", 41, 228),
    SYRIA("SY", 963, 417),
    TAIWAN("TW", 886, 466),
    TAJIKISTAN("TJ", 992, 436),
    TANZANIA("TZ", 255, 640),
    THAILAND("TH", 66, 520),
    TIMOR_LESTE("TL", 670, 514),
    TOGO("TG", 228, 615),
    TOKELAU("TK", 690, 530),
    TONGA("TO", 676, 539),
    TRINIDAD_AND_TOBAGO("TT", 1, 374),
    TUNISIA("TN", 216, 605),
    TURKEY("TR", 90, 286),
    TURKMENISTAN("TM", 993, 438),
    TURKS_AND_CAICOS_ISLANDS("TC", 1, 376),
    TUVALU("TV", 688, 553),
    UGANDA("UG", 256, 641),
    UKRAINE("UA", 380, 255),
    UNITED_ARAB_EMIRATES("AE", 971, new int[] {424, 430, 431}),
    US_VIRGIN_ISLANDS("VI", 1, 332),
    URUGUAY("UY", 598, 748),
    UZBEKISTAN("UZ", 998, 434),
    VANUATU("VU", 678, 541),
    VATICAN("VA", 379, 525),
    VENEZUELA("VE", 58, 734),
    VIETNAM("VN", 84, 452),
    WALLIS_AND_FUTUNA("WF", 681, 543),
    YEMEN("YE", 967, 421),
    ZAMBIA("ZM", 260, 645),
    ZIMBABWE("ZW", 263, 648);


    /**
     * Set only by the constructors and never changed afterwards.
     */
    private String mIsoCode;
    private int mCallingCode;
    private int mMobileCode;
    private int[] mMobileCodes;

    Country(String isoCode, int callingCode) {
        mIsoCode = isoCode;
        mCallingCode = callingCode;
    }

    Country(String isoCode, int callingCode, int[] mobileCodes) {
        mIsoCode = isoCode;
        mCallingCode = callingCode;
        mMobileCodes = mobileCodes;
    }

    Country(String isoCode, int callingCode, int mobileCode) {
        mIsoCode = isoCode;
        mCallingCode = callingCode;
        mMobileCode = mobileCode;
    }

    public final String getIsoCode() {
        return mIsoCode;
    }

    /**
     * For example, UNITED_KINGDOM gives "+44", and every constant with calling code 1, such as
     * CANADA, gives "+1".
     */
    public final String getDialPrefix() {
        return "+" + mCallingCode;
    }

    /**
     * @return Country (null if the method don't find country)
     */
    public static Country fromMobilePrefix(String msisdn) {
        Country country = null;
        // Null, empty and shorter input skips the parse and returns null. Only the first three
        // characters are read as a decimal int, so "310123" gives 310, which maps to
        // UNITED_STATES.
        if (!TextUtils.isEmpty(msisdn) && (msisdn.length() >= 3)) {
            try {
                // A prefix that is not a number, such as "ab1", throws inside parseInt; the
                // exception is swallowed and null is returned.
                country = fromMobileCode(Integer.parseInt(msisdn.substring(0, 3)));
            } catch (Exception e) {
            }
        }
        return country;
    }

    /**
     * @return Country (null if the method don't find country)
     */
    public static Country fromMobileCode(int mobileCode) {
        // Linear scan over every constant on each call, and values() returns a new array each
        // time.
        for (Country countryIt : values()) {
            // For array-backed constants only the array is compared, so their default mMobileCode
            // of 0 is never checked.
            if (countryIt.mMobileCodes != null) {
                for (int mobileCodeIt : countryIt.mMobileCodes) {
                    if (mobileCodeIt == mobileCode) {
                        return countryIt;
                    }
                }
            } else if (countryIt.mMobileCode == mobileCode) {
                return countryIt;
            }
        }
        return null;
    }

    /**
     * @return Country (null if the ordinal is out of range)
     */
    public static Country fromOrdinal(int ordinal) {
        // The bounds check turns a negative or too-large ordinal into null instead of an
        // ArrayIndexOutOfBoundsException; fromOrdinal(0) is UNITED_STATES.
        return ((ordinal >= 0) && (ordinal < values().length)) ? values()[ordinal] : null;
    }

    public static Country fromIsoCode(String isoCode) {
        Country country = null;
        for (Country c : values()) {
            // equalsIgnoreCase returns false for null, so fromIsoCode(null) returns null, and "gb"
            // matches UNITED_KINGDOM.
            if (c.getIsoCode().equalsIgnoreCase(isoCode)) {
                country = c;
                break;
            }
        }
        return country;
    }

}
