/*
 * Maps a page number to the chapters (Soore) on that page, in order, each with the index in the
 * page text where its last character sits. Quraan.createPageBookInfoFromHashMap reads the map: it
 * walks a page's array in order and takes the first Soore whose end index is at or after the
 * selection start, then uses that name in the reference text. Pages that are not in the map are
 * treated as holding one chapter, and the caller only strips the verse suffix. The map is public,
 * static and mutable, and every caller shares it.
 */
package ir.valvitra.lib.util.quraan;

import java.util.HashMap;

public class QuraanPage {

    /**
     * One chapter's slice of a page. The fields are final and package-private, so only this
     * package reads them and they never change after construction.
     */
    public static class Soore {
        final String name;
        /**
         * This is an inclusive upper bound. A selection that starts exactly at this index still
         * belongs to this chapter, because the lookup compares with less-than-or-equal.
         */
        final int indexOfEndCharInPageText;

        public Soore(String name, int indexOfEndCharInPageText) {
            this.name = name;
            this.indexOfEndCharInPageText = indexOfEndCharInPageText;
        }
    }

    /**
     * An instance initializer in an anonymous HashMap subclass fills the map once, when the class
     * loads. Each page must list its chapters in ascending order of end index, because the lookup
     * stops at the first bound that is not below the selection start.
     */
    public static HashMap<Integer, Soore[]> pagesWithMultipleSoore = new HashMap<Integer, Soore[]>() {
        {
            // Worked example: a selection starting at 300 is at most 428 and takes the first name.
            // One starting at 500 is past 428 but at most 1161, so it takes the second. One
            // starting past 1161 matches nothing, and the caller returns its input text unchanged.
            put(106, new Soore[]{
                    new Soore("النساء", 428),
                    new Soore("المائدة", 1161)
            });
            put(221, new Soore[]{
                    new Soore("يونس", 501),
                    new Soore("هود", 1169)
            });
            put(235, new Soore[]{
                    new Soore("هود", 702),
                    new Soore("یوسف", 1134)
            });
            put(255, new Soore[]{
                    new Soore("الرعد", 158),
                    new Soore("إبراهيم", 957)
            });
            put(267, new Soore[]{
                    new Soore("الحجر", 506),
                    new Soore("النحل", 1077)
            });
            put(293, new Soore[]{
                    new Soore("الإسراء", 870),
                    new Soore("الكهف", 1243)
            });
            put(312, new Soore[]{
                    new Soore("مريم", 325),
                    new Soore("طه", 1103)
            });
            put(359, new Soore[]{
                    new Soore("النور", 837),
                    new Soore("الفرقان", 1134)
            });
            put(385, new Soore[]{
                    new Soore("النمل", 616),
                    new Soore("القصص", 1105)
            });
            put(396, new Soore[]{
                    new Soore("القصص", 578),
                    new Soore("العنکبوت", 1114)
            });
            put(404, new Soore[]{
                    new Soore("العنکبوت", 781),
                    new Soore("الروم", 1099)
            });
            put(434, new Soore[]{
                    new Soore("سباء", 589),
                    new Soore("فاطر", 1172)
            });
            put(440, new Soore[]{
                    new Soore("فاطر", 231),
                    new Soore("یس", 1081)
            });
            put(458, new Soore[]{
                    new Soore("ص", 317),
                    new Soore("الزمر", 1144)
            });
            put(467, new Soore[]{
                    new Soore("الزمر", 194),
                    new Soore("غافر", 1110)
            });
            put(489, new Soore[]{
                    new Soore("الشورى", 371),
                    new Soore("الزخرف", 1069)
            });
            put(502, new Soore[]{
                    new Soore("الجاثية", 579),
                    new Soore("الاحقاف", 1200)
            });
            put(515, new Soore[]{
                    new Soore("الفتح", 542),
                    new Soore("الحجرات", 1178)
            });
            // A single entry still sends this page down the lookup branch instead of the
            // suffix-stripping branch. Any selection up to 1362 gets this one name, and the result
            // is built from that name rather than by stripping the verse suffix.
            put(516, new Soore[]{
                    new Soore("الحجرات", 1362)
            });
            put(520, new Soore[]{
                    new Soore("ق", 928),
                    new Soore("الذاريات", 1155)
            });
            put(523, new Soore[]{
                    new Soore("الذاريات", 641),
                    new Soore("الطور", 1172)
            });
            put(528, new Soore[]{
                    new Soore("النجم", 756),
                    new Soore("القمر", 1160)
            });
            put(531, new Soore[]{
                    new Soore("القمر", 339),
                    new Soore("الرحمن", 1040)
            });
            put(534, new Soore[]{
                    new Soore("الرحمن", 556),
                    new Soore("الواقعة", 1191)
            });
            put(537, new Soore[]{
                    new Soore("الواقعة", 904),
                    new Soore("الحديد", 1213)
            });
            put(545, new Soore[]{
                    new Soore("المجادلة", 484),
                    new Soore("الحشر", 1121)
            });
            put(551, new Soore[]{
                    new Soore("الممتحنة", 562),
                    new Soore("الصف", 1148)
            });
            put(554, new Soore[]{
                    new Soore("الجمعة", 543),
                    new Soore("المنافقون", 1187)
            });
            put(564, new Soore[]{
                    new Soore("الملک", 469),
                    new Soore("القلم", 1168)
            });
            put(566, new Soore[]{
                    new Soore("القلم", 583),
                    new Soore("الحاقة", 1275)
            });
            put(568, new Soore[]{
                    new Soore("الحاقة", 781),
                    new Soore("المعراج", 1247)
            });
            put(570, new Soore[]{
                    new Soore("المعراج", 445),
                    new Soore("نوح", 1289)
            });
            put(575, new Soore[]{
                    new Soore("المزمل", 707),
                    new Soore("المدثر", 1304)
            });
            put(577, new Soore[]{
                    new Soore("المدثر", 469),
                    new Soore("القیمة", 1336)
            });
            put(578, new Soore[]{
                    new Soore("القیمة", 864),
                    new Soore("الإنسان", 1313)
            });
            put(580, new Soore[]{
                    new Soore("الإنسان", 536),
                    new Soore("المرسلات", 1215)
            });
            put(583, new Soore[]{
                    new Soore("النباء", 679),
                    new Soore("النازعات", 1243)
            });
            put(587, new Soore[]{
                    new Soore("الانفطار", 861),
                    new Soore("المطففين", 1173)
            });
            // With a bound as small as 115, only selections starting at indices 0 to 115 resolve
            // to the first chapter. Every later selection falls through to the next entry.
            put(589, new Soore[]{
                    new Soore("المطففين", 115),
                    new Soore("الانشقاق", 1224)
            });
            put(591, new Soore[]{
                    new Soore("الطارق", 676),
                    new Soore("الأعلى", 1276)
            });
            put(592, new Soore[]{
                    new Soore("الأعلى", 183),
                    new Soore("الغاشیة", 1173)
            });
            put(594, new Soore[]{
                    new Soore("الفجر", 314),
                    new Soore("البلد", 1177)
            });
            put(595, new Soore[]{
                    new Soore("الشمس", 643),
                    new Soore("اللیل", 1180)
            });
            // These pages hold three chapters. The loop checks the bounds 293, 738 and 1040 in
            // turn, so a selection starting at 500 resolves to the second name.
            put(596, new Soore[]{
                    new Soore("اللیل", 293),
                    new Soore("الضحی", 738),
                    new Soore("الشرح", 1040)
            });
            put(597, new Soore[]{
                    new Soore("التین", 423),
                    new Soore("العلق", 1173)
            });
            put(598, new Soore[]{
                    new Soore("القدر", 331),
                    new Soore("البينة", 1064)
            });
            put(599, new Soore[]{
                    new Soore("البينة", 204),
                    new Soore("الزلزلة", 614),
                    new Soore("العاديات", 980)
            });
            put(600, new Soore[]{
                    new Soore("العاديات", 107),
                    new Soore("القارعة", 526),
                    new Soore("التكاثر", 870)
            });
            put(601, new Soore[]{
                    new Soore("العصر", 217),
                    new Soore("الهمزة", 594),
                    new Soore("الفيل", 867)
            });
            put(602, new Soore[]{
                    new Soore("قریش", 236),
                    new Soore("الماعون", 545),
                    new Soore("الكوثر", 695)
            });
            put(603, new Soore[]{
                    new Soore("الکافرون", 296),
                    new Soore("النصر", 519),
                    new Soore("المسد", 757)
            });
            // This is the highest page in the map. Any page number not listed, including numbers
            // above it, takes the single-chapter path in the caller.
            put(604, new Soore[]{
                    new Soore("اخلاص", 186),
                    new Soore("فلق", 412),
                    new Soore("ناس", 647)
            });
        }
    };
}
