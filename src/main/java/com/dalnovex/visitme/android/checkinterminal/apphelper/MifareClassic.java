/*
 * Builds the spinner choices for the 64 blocks of a MIFARE Classic 1K card, laid out as 16 sectors
 * of 4 blocks. Each SpinnerElement pairs the absolute block number, as a string, with a label
 * naming the sector and block.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import com.dalnovex.visitme.android.checkinterminal.models.SpinnerElement;

import java.util.ArrayList;

public class MifareClassic {
    /**
     * The absolute number is sector times 4 plus the block within the sector. For example, value
     * 45 is sector 11, block 1, since 11 * 4 + 1 = 45.
     */
    public static ArrayList<SpinnerElement> getMifare1KSectorList() {
        ArrayList<SpinnerElement> sectorList = new ArrayList<>();

        // On MIFARE Classic, block 0 of sector 0 is the manufacturer block. It is listed here like
        // any other block.
        sectorList.add(new SpinnerElement("0", "Sector  0 - Block  0 (0)"));
        sectorList.add(new SpinnerElement("1", "Sector  0 - Block  1 (1)"));
        sectorList.add(new SpinnerElement("2", "Sector  0 - Block  2 (2)"));
        // The last block of each sector is its sector trailer, holding keys and access bits. The
        // values 3, 7, 11 and so on up to 63 are all trailers.
        sectorList.add(new SpinnerElement("3", "Sector  0 - Block  3 (3)"));
        sectorList.add(new SpinnerElement("4", "Sector  1 - Block  0 (4)"));
        sectorList.add(new SpinnerElement("5", "Sector  1 - Block  1 (5)"));
        sectorList.add(new SpinnerElement("6", "Sector  1 - Block  2 (6)"));
        sectorList.add(new SpinnerElement("7", "Sector  1 - Block  3 (7)"));
        sectorList.add(new SpinnerElement("8", "Sector  2 - Block  0 (8)"));
        sectorList.add(new SpinnerElement("9", "Sector  2 - Block  1 (9)"));
        // From value 10 the padding before the block index drops to one space, since the
        // parenthesised number grows to two digits.
        sectorList.add(new SpinnerElement("10", "Sector  2 - Block 2 (10)"));
        sectorList.add(new SpinnerElement("11", "Sector  2 - Block 3 (11)"));
        sectorList.add(new SpinnerElement("12", "Sector  3 - Block 0 (12)"));
        sectorList.add(new SpinnerElement("13", "Sector  3 - Block 1 (13)"));
        sectorList.add(new SpinnerElement("14", "Sector  3 - Block 2 (14)"));
        sectorList.add(new SpinnerElement("15", "Sector  3 - Block 3 (15)"));
        sectorList.add(new SpinnerElement("16", "Sector  4 - Block 0 (16)"));
        sectorList.add(new SpinnerElement("17", "Sector  4 - Block 1 (17)"));
        sectorList.add(new SpinnerElement("18", "Sector  4 - Block 2 (18)"));
        sectorList.add(new SpinnerElement("19", "Sector  4 - Block 3 (19)"));
        sectorList.add(new SpinnerElement("20", "Sector  5 - Block 0 (20)"));
        sectorList.add(new SpinnerElement("21", "Sector  5 - Block 1 (21)"));
        sectorList.add(new SpinnerElement("22", "Sector  5 - Block 2 (22)"));
        sectorList.add(new SpinnerElement("23", "Sector  5 - Block 3 (23)"));
        sectorList.add(new SpinnerElement("24", "Sector  6 - Block 0 (24)"));
        sectorList.add(new SpinnerElement("25", "Sector  6 - Block 1 (25)"));
        sectorList.add(new SpinnerElement("26", "Sector  6 - Block 2 (26)"));
        sectorList.add(new SpinnerElement("27", "Sector  6 - Block 3 (27)"));
        sectorList.add(new SpinnerElement("28", "Sector  7 - Block 0 (28)"));
        sectorList.add(new SpinnerElement("29", "Sector  7 - Block 1 (29)"));
        sectorList.add(new SpinnerElement("30", "Sector  7 - Block 2 (30)"));
        sectorList.add(new SpinnerElement("31", "Sector  7 - Block 3 (31)"));
        sectorList.add(new SpinnerElement("32", "Sector  8 - Block 0 (32)"));
        sectorList.add(new SpinnerElement("33", "Sector  8 - Block 1 (33)"));
        sectorList.add(new SpinnerElement("34", "Sector  8 - Block 2 (34)"));
        sectorList.add(new SpinnerElement("35", "Sector  8 - Block 3 (35)"));
        sectorList.add(new SpinnerElement("36", "Sector  9 - Block 0 (36)"));
        sectorList.add(new SpinnerElement("37", "Sector  9 - Block 1 (37)"));
        sectorList.add(new SpinnerElement("38", "Sector  9 - Block 2 (38)"));
        sectorList.add(new SpinnerElement("39", "Sector  9 - Block 3 (39)"));
        // Sector numbers reach two digits here, so the padding before the sector number shrinks to
        // one space.
        sectorList.add(new SpinnerElement("40", "Sector 10 - Block 0 (40)"));
        sectorList.add(new SpinnerElement("41", "Sector 10 - Block 1 (41)"));
        sectorList.add(new SpinnerElement("42", "Sector 10 - Block 2 (42)"));
        sectorList.add(new SpinnerElement("43", "Sector 10 - Block 3 (43)"));
        // From value 44 on, the label gives the absolute block number after "Block" instead of the
        // index within the sector. For example, value 45 reads "Sector 11 - Block 45", with no
        // parenthesised number.
        sectorList.add(new SpinnerElement("44", "Sector 11 - Block 44"));
        sectorList.add(new SpinnerElement("45", "Sector 11 - Block 45"));
        sectorList.add(new SpinnerElement("46", "Sector 11 - Block 46"));
        sectorList.add(new SpinnerElement("47", "Sector 11 - Block 47"));
        sectorList.add(new SpinnerElement("48", "Sector 12 - Block 48"));
        sectorList.add(new SpinnerElement("49", "Sector 12 - Block 49"));
        sectorList.add(new SpinnerElement("50", "Sector 12 - Block 50"));
        sectorList.add(new SpinnerElement("51", "Sector 12 - Block 51"));
        sectorList.add(new SpinnerElement("52", "Sector 13 - Block 52"));
        sectorList.add(new SpinnerElement("53", "Sector 13 - Block 53"));
        sectorList.add(new SpinnerElement("54", "Sector 13 - Block 54"));
        sectorList.add(new SpinnerElement("55", "Sector 13 - Block 55"));
        sectorList.add(new SpinnerElement("56", "Sector 14 - Block 56"));
        sectorList.add(new SpinnerElement("57", "Sector 14 - Block 57"));
        sectorList.add(new SpinnerElement("58", "Sector 14 - Block 58"));
        sectorList.add(new SpinnerElement("59", "Sector 14 - Block 59"));
        sectorList.add(new SpinnerElement("60", "Sector 15 - Block 60"));
        sectorList.add(new SpinnerElement("61", "Sector 15 - Block 61"));
        sectorList.add(new SpinnerElement("62", "Sector 15 - Block 62"));
        // Value 63 is the trailer of sector 15 and the last of the 64 entries, one for each block
        // of a 1K card.
        sectorList.add(new SpinnerElement("63", "Sector 15 - Block 63"));
        // A new list is built on every call, so a caller may change it without affecting other
        // callers.
        return sectorList;
    }
}
