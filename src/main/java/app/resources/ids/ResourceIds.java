/*
 * Holds two kinds of fixed data: int constants that act as zero-based positions, and int arrays of
 * ids that those positions are read from, so a lookup reads array[constant]. The class only
 * declares static final members for other code to read directly, and nothing here computes or
 * checks a value. The constants are compile-time constants and are copied into the code that uses
 * them. The arrays are built once, when the class is initialized. Many constants share a value,
 * and many ids appear in several arrays at different positions, so a constant means something only
 * together with the array it is meant for.
 */
package app.resources.ids;

/**
 * Constants for resource attribute indices and the attribute id arrays
 * they index into.
 */
public final class ResourceIds {

	/**
	 * Each index constant is a compile-time constant, so javac copies its value into every class
	 * that reads it, and changing a number here only reaches callers once they are recompiled. The
	 * value is a zero-based position: 23 reads the 24th entry. It needs an array of at least 24
	 * entries, otherwise the read throws ArrayIndexOutOfBoundsException.
	 */
	public static final int attrA0 = 23;
	public static final int attrA3 = 8;
	public static final int attrA4 = 19;
	/**
	 * Values repeat across names: attrA5 and attrB7 both hold 2, and 0 alone is held by dozens of
	 * names. A number therefore picks a slot only within one array and does not identify an id by
	 * itself.
	 */
	public static final int attrA5 = 2;
	public static final int attrA6 = 11;
	public static final int attrA7 = 1;
	public static final int attrB0 = 24;
	/**
	 * 0 is the first slot, valid for any array with at least one entry. It is the only index that
	 * fits the single-entry arrays below, such as styleableGroup02.
	 */
	public static final int attrB1 = 0;
	public static final int attrB3 = 9;
	public static final int attrB4 = 20;
	public static final int attrB5 = 3;
	public static final int attrB6 = 12;
	public static final int attrB7 = 2;
	public static final int attrC0 = 25;
	public static final int attrC1 = 1;
	public static final int attrC5 = 4;
	public static final int attrC6 = 13;
	/**
	 * Because attrD, attrB1, attrO and many others all equal 0, no two of them can be case labels
	 * in the same switch, since duplicate constant labels are a compile error in Java.
	 */
	public static final int attrD = 0;
	public static final int attrD0 = 26;
	public static final int attrD5 = 5;
	public static final int attrD6 = 14;
	public static final int attrE = 1;
	public static final int attrE0 = 27;
	public static final int attrE3 = 0;
	public static final int attrE5 = 6;
	public static final int attrE6 = 15;
	public static final int attrF = 2;
	public static final int attrF0 = 28;
	public static final int attrF3 = 1;
	public static final int attrF5 = 7;
	public static final int attrF6 = 16;
	public static final int attrG = 3;
	public static final int attrG0 = 29;
	public static final int attrG5 = 8;
	public static final int attrG6 = 17;
	public static final int attrH = 4;
	public static final int attrH0 = 30;
	public static final int attrH3 = 0;
	public static final int attrH5 = 9;
	public static final int attrH6 = 18;
	public static final int attrI = 5;
	public static final int attrI0 = 31;
	public static final int attrI3 = 1;
	public static final int attrI4 = 0;
	public static final int attrI5 = 10;
	public static final int attrI6 = 19;
	public static final int attrJ = 6;
	public static final int attrJ0 = 32;
	public static final int attrJ2 = 0;
	public static final int attrJ5 = 11;
	public static final int attrJ6 = 20;
	public static final int attrK0 = 33;
	public static final int attrK3 = 0;
	public static final int attrK5 = 12;
	public static final int attrK6 = 21;
	public static final int attrL0 = 34;
	public static final int attrL2 = 0;
	public static final int attrL3 = 1;
	public static final int attrL5 = 13;
	public static final int attrL6 = 22;
	public static final int attrM0 = 35;
	public static final int attrM2 = 1;
	public static final int attrM5 = 14;
	public static final int attrM6 = 23;
	public static final int attrN0 = 36;
	public static final int attrN2 = 2;
	public static final int attrN3 = 0;
	public static final int attrN4 = 0;
	public static final int attrN5 = 15;
	public static final int attrN6 = 24;
	public static final int attrO = 0;
	public static final int attrO0 = 37;
	public static final int attrO2 = 3;
	public static final int attrO3 = 1;
	public static final int attrO5 = 16;
	public static final int attrO6 = 25;
	public static final int attrP = 1;
	/**
	 * The names ending in 0 step from attrO0 = 37 straight to attrP0 = 39, so no name in this run
	 * holds 38.
	 */
	public static final int attrP0 = 39;
	public static final int attrP1 = 0;
	public static final int attrP2 = 4;
	public static final int attrP3 = 2;
	public static final int attrP4 = 0;
	public static final int attrP5 = 17;
	public static final int attrP6 = 26;
	public static final int attrQ = 2;
	public static final int attrQ0 = 40;
	public static final int attrQ1 = 1;
	public static final int attrQ2 = 5;
	public static final int attrQ5 = 18;
	public static final int attrQ6 = 27;
	public static final int attrR = 3;
	public static final int attrR0 = 41;
	public static final int attrR2 = 6;
	public static final int attrR3 = 0;
	public static final int attrR5 = 19;
	public static final int attrR6 = 28;
	public static final int attrS = 4;
	public static final int attrS1 = 0;
	public static final int attrS2 = 7;
	public static final int attrS3 = 1;
	public static final int attrS4 = 0;
	public static final int attrS5 = 20;
	public static final int attrS6 = 29;
	public static final int attrT = 5;
	/**
	 * attrT0 starts again at 0 although attrA0 holds 23, so the trailing digit does not place a
	 * name in one numeric run. Read each value rather than infer it from its neighbours.
	 */
	public static final int attrT0 = 0;
	public static final int attrT1 = 1;
	public static final int attrT2 = 8;
	public static final int attrT3 = 2;
	public static final int attrT4 = 1;
	public static final int attrT5 = 21;
	public static final int attrT6 = 30;
	public static final int attrU = 6;
	public static final int attrU0 = 1;
	public static final int attrU1 = 2;
	public static final int attrU2 = 9;
	public static final int attrU4 = 2;
	public static final int attrU5 = 22;
	public static final int attrU6 = 31;
	public static final int attrV = 7;
	public static final int attrV0 = 2;
	public static final int attrV1 = 3;
	public static final int attrV2 = 10;
	public static final int attrV4 = 3;
	public static final int attrV5 = 23;
	public static final int attrV6 = 32;
	public static final int attrW = 8;
	public static final int attrW0 = 3;
	public static final int attrW1 = 4;
	public static final int attrW2 = 11;
	public static final int attrW3 = 0;
	public static final int attrW4 = 4;
	public static final int attrW5 = 24;
	public static final int attrW6 = 33;
	public static final int attrX = 9;
	public static final int attrX0 = 4;
	public static final int attrX1 = 5;
	public static final int attrX2 = 12;
	public static final int attrX4 = 5;
	public static final int attrX5 = 25;
	public static final int attrX6 = 34;
	public static final int attrY = 10;
	public static final int attrY0 = 5;
	public static final int attrY1 = 6;
	public static final int attrY2 = 13;
	public static final int attrY4 = 6;
	public static final int attrY6 = 35;
	public static final int attrZ = 11;
	public static final int attrZ0 = 6;
	public static final int attrZ1 = 7;
	public static final int attrZ2 = 14;
	public static final int attrZ4 = 7;
	/**
	 * From attrA5 = 2 up to attrX5 = 25 the values rise by one per letter, with no attrY5 between.
	 * attrZ5 then drops to 0, and the lower-case 5 names start over at 8 and later at 0.
	 */
	public static final int attrZ5 = 0;
	public static final int attrZ6 = 36;
	public static final int attrLowerA2 = 8;
	public static final int attrLowerA3 = 15;
	public static final int attrLowerA5 = 8;
	/**
	 * attrLowerA6 is 1 while attrA6 is 11, so the lower-case names do not continue the upper-case
	 * values and neither can be derived from the other.
	 */
	public static final int attrLowerA6 = 1;
	/**
	 * The lower-case names ending in 7 begin at 37 and rise by one per letter up to attrLowerP7 =
	 * 52. attrLowerQ7 does not continue that step.
	 */
	public static final int attrLowerA7 = 37;
	public static final int attrLowerB2 = 9;
	public static final int attrLowerB3 = 16;
	public static final int attrLowerB5 = 9;
	public static final int attrLowerB6 = 2;
	public static final int attrLowerB7 = 38;
	public static final int attrLowerC1 = 0;
	public static final int attrLowerC2 = 10;
	/**
	 * attrLowerB3 is 16 and attrLowerC3 is 19, so this run skips 17 and 18.
	 */
	public static final int attrLowerC3 = 19;
	public static final int attrLowerC6 = 3;
	public static final int attrLowerC7 = 39;
	public static final int attrLowerD0 = 0;
	public static final int attrLowerD1 = 1;
	public static final int attrLowerD2 = 11;
	public static final int attrLowerD3 = 20;
	public static final int attrLowerD6 = 4;
	public static final int attrLowerD7 = 40;
	public static final int attrLowerE0 = 1;
	public static final int attrLowerE2 = 12;
	public static final int attrLowerE6 = 5;
	public static final int attrLowerE7 = 41;
	public static final int attrLowerF0 = 2;
	public static final int attrLowerF1 = 0;
	/**
	 * attrLowerE2 is 12 and attrLowerF2 is 15, so 13 and 14 are skipped in this run before
	 * attrLowerI2 restarts at 0.
	 */
	public static final int attrLowerF2 = 15;
	public static final int attrLowerF3 = 0;
	public static final int attrLowerF6 = 6;
	public static final int attrLowerF7 = 42;
	public static final int attrLowerG0 = 3;
	public static final int attrLowerG1 = 1;
	public static final int attrLowerG2 = 16;
	public static final int attrLowerG3 = 1;
	public static final int attrLowerG5 = 0;
	public static final int attrLowerG6 = 7;
	public static final int attrLowerG7 = 43;
	public static final int attrLowerH0 = 4;
	public static final int attrLowerH1 = 2;
	public static final int attrLowerH3 = 2;
	public static final int attrLowerH4 = 0;
	public static final int attrLowerH5 = 1;
	public static final int attrLowerH6 = 8;
	public static final int attrLowerH7 = 44;
	public static final int attrLowerI0 = 5;
	public static final int attrLowerI2 = 0;
	public static final int attrLowerI4 = 1;
	public static final int attrLowerI5 = 2;
	public static final int attrLowerI6 = 9;
	public static final int attrLowerI7 = 45;
	public static final int attrLowerJ0 = 6;
	public static final int attrLowerJ1 = 0;
	public static final int attrLowerJ3 = 1;
	public static final int attrLowerJ4 = 2;
	public static final int attrLowerJ5 = 3;
	public static final int attrLowerJ6 = 10;
	public static final int attrLowerJ7 = 46;
	public static final int attrLowerK0 = 7;
	public static final int attrLowerK1 = 1;
	public static final int attrLowerK2 = 0;
	public static final int attrLowerK3 = 2;
	public static final int attrLowerK4 = 3;
	public static final int attrLowerK5 = 4;
	/**
	 * attrLowerJ6 is 10, attrLowerK6 is 12 and attrLowerL6 is 14, so this run steps by two here
	 * before attrLowerN6 falls back to 0.
	 */
	public static final int attrLowerK6 = 12;
	public static final int attrLowerK7 = 47;
	public static final int attrLowerL = 0;
	public static final int attrLowerL0 = 8;
	public static final int attrLowerL1 = 2;
	public static final int attrLowerL2 = 1;
	public static final int attrLowerL3 = 3;
	public static final int attrLowerL4 = 4;
	public static final int attrLowerL5 = 5;
	public static final int attrLowerL6 = 14;
	public static final int attrLowerL7 = 48;
	public static final int attrLowerM = 1;
	public static final int attrLowerM0 = 9;
	public static final int attrLowerM1 = 3;
	public static final int attrLowerM3 = 4;
	public static final int attrLowerM4 = 5;
	public static final int attrLowerM5 = 6;
	public static final int attrLowerM7 = 49;
	public static final int attrLowerN = 2;
	public static final int attrLowerN0 = 10;
	public static final int attrLowerN1 = 4;
	public static final int attrLowerN3 = 6;
	public static final int attrLowerN4 = 6;
	public static final int attrLowerN5 = 7;
	public static final int attrLowerN6 = 0;
	public static final int attrLowerN7 = 50;
	public static final int attrLowerO = 3;
	public static final int attrLowerO0 = 11;
	public static final int attrLowerO1 = 5;
	public static final int attrLowerO3 = 7;
	public static final int attrLowerO4 = 7;
	public static final int attrLowerO7 = 51;
	public static final int attrLowerP = 4;
	public static final int attrLowerP0 = 12;
	public static final int attrLowerP1 = 6;
	public static final int attrLowerP2 = 0;
	public static final int attrLowerP3 = 8;
	public static final int attrLowerP4 = 8;
	public static final int attrLowerP6 = 0;
	public static final int attrLowerP7 = 52;
	public static final int attrLowerQ = 5;
	public static final int attrLowerQ0 = 13;
	public static final int attrLowerQ1 = 7;
	public static final int attrLowerQ2 = 1;
	public static final int attrLowerQ3 = 9;
	public static final int attrLowerQ4 = 9;
	public static final int attrLowerQ6 = 1;
	/**
	 * attrLowerQ7 = 55 follows attrLowerP7 = 52, leaving 53 and 54 without a name. From here the
	 * run climbs by one per letter again, up to attrLowerX7 = 62.
	 */
	public static final int attrLowerQ7 = 55;
	public static final int attrLowerR = 6;
	public static final int attrLowerR0 = 14;
	public static final int attrLowerR1 = 8;
	public static final int attrLowerR2 = 2;
	public static final int attrLowerR4 = 10;
	public static final int attrLowerR6 = 2;
	public static final int attrLowerR7 = 56;
	public static final int attrLowerS = 7;
	public static final int attrLowerS0 = 15;
	public static final int attrLowerS1 = 9;
	public static final int attrLowerS3 = 0;
	public static final int attrLowerS4 = 11;
	public static final int attrLowerS6 = 3;
	public static final int attrLowerS7 = 57;
	public static final int attrLowerT0 = 16;
	public static final int attrLowerT1 = 10;
	public static final int attrLowerT3 = 1;
	public static final int attrLowerT4 = 12;
	public static final int attrLowerT6 = 4;
	public static final int attrLowerT7 = 58;
	public static final int attrLowerU0 = 17;
	public static final int attrLowerU1 = 11;
	public static final int attrLowerU3 = 2;
	public static final int attrLowerU4 = 13;
	public static final int attrLowerU6 = 5;
	public static final int attrLowerU7 = 59;
	public static final int attrLowerV = 0;
	public static final int attrLowerV0 = 18;
	public static final int attrLowerV1 = 12;
	public static final int attrLowerV3 = 3;
	public static final int attrLowerV4 = 14;
	public static final int attrLowerV5 = 0;
	public static final int attrLowerV6 = 6;
	public static final int attrLowerV7 = 60;
	public static final int attrLowerW = 1;
	public static final int attrLowerW0 = 19;
	public static final int attrLowerW1 = 13;
	public static final int attrLowerW3 = 4;
	public static final int attrLowerW4 = 15;
	public static final int attrLowerW6 = 7;
	public static final int attrLowerW7 = 61;
	public static final int attrLowerX0 = 20;
	public static final int attrLowerX1 = 14;
	public static final int attrLowerX3 = 5;
	public static final int attrLowerX4 = 16;
	public static final int attrLowerX6 = 8;
	/**
	 * 62 is the largest index in the class, so it fits only arrays of 63 or more entries. Below,
	 * styleableGroup18, 35, 36, 38, 60 and 118 are the only ones that long, and styleableGroup118
	 * has exactly 63 entries, making 62 its last slot.
	 */
	public static final int attrLowerX7 = 62;
	public static final int attrLowerY0 = 21;
	public static final int attrLowerY1 = 15;
	public static final int attrLowerY3 = 6;
	public static final int attrLowerY4 = 17;
	public static final int attrLowerY5 = 0;
	public static final int attrLowerY6 = 9;
	public static final int attrLowerZ0 = 22;
	public static final int attrLowerZ1 = 16;
	public static final int attrLowerZ3 = 7;
	public static final int attrLowerZ4 = 18;
	public static final int attrLowerZ5 = 1;
	public static final int attrLowerZ6 = 10;
	/**
	 * attrLowerZ7 ends the lower-case 7 names at 0 rather than continuing past 62, so it reads the
	 * first slot of the array it is used with.
	 */
	public static final int attrLowerZ7 = 0;

	
	/**
	 * Each array is a literal built once during class initialization, and none refers to another,
	 * so declaration order carries no dependency. This one holds 29 ids in ascending order,
	 * indices 0 to 28. For example, 2130968880 sits at index 12 here but at index 1 in
	 * styleableGroup21, so an index meant for one array yields a different id in another.
	 */
	public static final int[] styleableGroup01 = {
	2130968638, 2130968645, 2130968646, 2130968791, 2130968792, 
	2130968793, 2130968794, 2130968795, 2130968796, 2130968834, 
	2130968854, 2130968855, 2130968880, 2130968969, 2130968976, 
	2130968982, 2130968983, 2130968986, 2130968997, 2130969015, 
	2130969125, 2130969193, 2130969241, 2130969248, 2130969249, 
	2130969329, 2130969332, 2130969424, 2130969434};
	/**
	 * A single entry, so index 0 is the only valid position. The same id also opens
	 * styleableGroup40 and styleableGroup62, where it likewise sits at index 0.
	 */
	public static final int[] styleableGroup02 = {
	16842931};
	/**
	 * Holds one id, which reappears at other positions elsewhere, such as index 0 in
	 * styleableGroup25 and index 3 in styleableGroup121.
	 */
	public static final int[] styleableGroup03 = {
	16843071};
	/**
	 * Has length 0, so a loop over it runs no times and reading any index, even 0, throws
	 * ArrayIndexOutOfBoundsException. The second semicolon after the closing brace is an empty
	 * member declaration, which a class body allows, so it has no effect.
	 */
	public static final int[] styleableGroup04 = {
	}; /* EMPTY */;
	/**
	 * Shares five of its six ids with styleableGroup01 but at other positions: 2130968969 is index
	 * 3 here and index 13 there. 2130968753 appears here but not in styleableGroup01.
	 */
	public static final int[] styleableGroup05 = {
	2130968638, 2130968645, 2130968753, 2130968969, 2130969332, 
	2130969434};
	public static final int[] styleableGroup06 = {
	2130968901, 2130969003};
	/**
	 * Entries run in ascending order, so the single smaller id sits at index 0 and the seven
	 * larger ones fill indices 1 to 7.
	 */
	public static final int[] styleableGroup07 = {
	16842994, 2130968692, 2130968693, 2130969114, 2130969115, 
	2130969188, 2130969291, 2130969294};
	/**
	 * Holds the same six ids in the same order as styleableGroup109, yet the two are separate
	 * array objects: == between them is false while Arrays.equals returns true.
	 */
	public static final int[] styleableGroup08 = {
	16843036, 16843156, 16843157, 16843158, 16843532, 
	16843533};
	/**
	 * 16843161 is index 1 here, index 0 in styleableGroup10 and the only entry of
	 * styleableGroup110. One id can thus need a different position in each array that holds it.
	 */
	public static final int[] styleableGroup09 = {
	16842960, 16843161};
	public static final int[] styleableGroup10 = {
	16843161, 16843849, 16843850, 16843851};
	public static final int[] styleableGroup11 = {
	16842964, 16843919, 16844096, 2130968880, 2130968902, 
	2130969104, 2130969105, 2130969323};
	public static final int[] styleableGroup12 = {
	2130969317, 2130969318, 2130969320, 2130969321};
	public static final int[] styleableGroup13 = {
	2130969102, 2130969103};
	public static final int[] styleableGroup14 = {
	16843033, 2130969307, 2130969422, 2130969423};
	public static final int[] styleableGroup15 = {
	16843074, 2130969418, 2130969419, 2130969420};
	/**
	 * Seven entries, indices 0 to 6. Its first id also opens styleableGroup17, 26, 77, 119 and
	 * 121.
	 */
	public static final int[] styleableGroup16 = {
	16842804, 16843117, 16843118, 16843119, 16843120, 
	16843666, 16843667};
	public static final int[] styleableGroup17 = {
	16842804, 2130968632, 2130968633, 2130968634, 2130968635, 
	2130968636, 2130968863, 2130968864, 2130968865, 2130968866, 
	2130968868, 2130968869, 2130968870, 2130968871, 2130968925, 
	2130968947, 2130968956, 2130969037, 2130969107, 2130969374, 
	2130969402};
	/**
	 * The longest array in the class at 127 entries, indices 0 to 126, so every index constant
	 * here, the largest being 62, falls within its range.
	 */
	public static final int[] styleableGroup18 = {
	16842839, 16842926, 2130968577, 2130968578, 2130968579, 
	2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 
	2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 
	2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 
	2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 
	2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 
	2130968606, 2130968607, 2130968608, 2130968609, 2130968613, 
	2130968614, 2130968615, 2130968616, 2130968617, 2130968631, 
	2130968668, 2130968685, 2130968686, 2130968687, 2130968688, 
	2130968689, 2130968694, 2130968695, 2130968709, 2130968718, 
	2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 
	2130968766, 2130968767, 2130968774, 2130968775, 2130968781, 
	2130968806, 2130968851, 2130968852, 2130968853, 2130968856, 
	2130968858, 2130968874, 2130968875, 2130968877, 2130968878, 
	2130968879, 2130968982, 2130968995, 2130969110, 2130969111, 
	2130969112, 2130969113, 2130969116, 2130969117, 2130969118, 
	2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 
	2130969124, 2130969215, 2130969216, 2130969217, 2130969240, 
	2130969242, 2130969253, 2130969255, 2130969256, 2130969257, 
	2130969273, 2130969274, 2130969275, 2130969276, 2130969304, 
	2130969305, 2130969339, 2130969385, 2130969387, 2130969388, 
	2130969389, 2130969391, 2130969392, 2130969393, 2130969394, 
	2130969397, 2130969398, 2130969436, 2130969437, 2130969438, 
	2130969439, 2130969468, 2130969477, 2130969478, 2130969479, 
	2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 
	2130969485, 2130969486};
	public static final int[] styleableGroup19 = {
	2130968639, 2130968649, 2130968651, 2130968984, 2130969158, 
	2130969198, 2130969467};
	public static final int[] styleableGroup20 = {
	16843065, 2130968974, 2130968998, 2130969168, 2130969284, 
	2130969286, 2130969446, 2130969449, 2130969451};
	public static final int[] styleableGroup21 = {
	2130968647, 2130968880, 2130968913, 2130968914, 2130968915, 
	2130968916, 2130968917, 2130968977, 2130969209, 2130969211, 
	2130969212};
	public static final int[] styleableGroup22 = {
	2130968647, 2130968880, 2130969007, 2130969010, 2130969012, 
	2130969013, 2130969016, 2130969028, 2130969029, 2130969030, 
	2130969036, 2130969165};
	public static final int[] styleableGroup23 = {
	16843840, 2130968647, 2130968658, 2130968659, 2130968660, 
	2130968661, 2130968662, 2130968664, 2130968665, 2130968666, 
	2130968961, 2130969279, 2130969282};
	public static final int[] styleableGroup24 = {
	2130968618};
	/**
	 * 2130968800 is index 10 here, after two smaller ids and six others, but index 3 in
	 * styleableGroup103, which lists the same 2130968797 to 2130968803 block with 2130968799 and
	 * 2130968802 added.
	 */
	public static final int[] styleableGroup25 = {
	16843071, 16843072, 2130968700, 2130968701, 2130968702, 
	2130968704, 2130968705, 2130968706, 2130968797, 2130968798, 
	2130968800, 2130968801, 2130968803};
	/**
	 * 42 entries, indices 0 to 41. The seven smaller ids come first, so the first larger id,
	 * 2130968712, is at index 7.
	 */
	public static final int[] styleableGroup26 = {
	16842804, 16842901, 16842904, 16842923, 16843039, 
	16843087, 16843237, 2130968712, 2130968713, 2130968716, 
	2130968717, 2130968719, 2130968720, 2130968721, 2130968723, 
	2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 
	2130968729, 2130968734, 2130968735, 2130968736, 2130968738, 
	2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 
	2130968751, 2130968752, 2130968891, 2130968975, 2130968987, 
	2130968991, 2130969264, 2130969279, 2130969282, 2130969288, 
	2130969399, 2130969403};
	public static final int[] styleableGroup27 = {
	2130968711, 2130968730, 2130968731, 2130968732, 2130969277, 
	2130969295, 2130969296};
	public static final int[] styleableGroup28 = {
	2130968999, 2130969001, 2130969002};
	public static final int[] styleableGroup29 = {
	2130968742, 2130968745};
	public static final int[] styleableGroup30 = {
	2130968743, 2130969150, 2130969278};
	public static final int[] styleableGroup31 = {
	2130968757, 2130968758, 2130968804, 2130968904, 2130968905, 
	2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 
	2130969161, 2130969268, 2130969270, 2130969324, 2130969424, 
	2130969425, 2130969435};
	public static final int[] styleableGroup32 = {
	2130969046, 2130969047};
	public static final int[] styleableGroup33 = {
	16843173, 16843551, 2130968619};
	public static final int[] styleableGroup34 = {
	16843015, 2130968690, 2130968696, 2130968697};
	/**
	 * 110 entries, indices 0 to 109, in ascending order. The first 27 entries are the smaller ids,
	 * so the larger ones start at index 27.
	 */
	public static final int[] styleableGroup35 = {
	16842948, 16842960, 16842972, 16842996, 16842997, 
	16842999, 16843000, 16843001, 16843002, 16843039, 
	16843040, 16843071, 16843072, 16843551, 16843552, 
	16843553, 16843554, 16843555, 16843556, 16843557, 
	16843558, 16843559, 16843560, 16843701, 16843702, 
	16843770, 16843840, 2130968622, 2130968653, 2130968654, 
	2130968655, 2130968708, 2130968786, 2130968787, 2130968862, 
	2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 
	2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 
	2130968937, 2130968938, 2130968939, 2130968941, 2130968942, 
	2130968943, 2130968944, 2130968945, 2130969048, 2130969049, 
	2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 
	2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 
	2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 
	2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 
	2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 
	2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 
	2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 
	2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 
	2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 
	2130969096, 2130969097, 2130969098, 2130969182, 2130969183, 
	2130969223, 2130969230, 2130969455, 2130969457, 2130969469};
	/**
	 * 91 entries, indices 0 to 90. It shares most of its larger ids with styleableGroup35 but not
	 * their positions, because its block of smaller ids at the front differs.
	 */
	public static final int[] styleableGroup36 = {
	16842948, 16842965, 16842966, 16842967, 16842968, 
	16842969, 16842972, 16843039, 16843040, 16843071, 
	16843072, 16843699, 16843700, 16843840, 2130968653, 
	2130968654, 2130968655, 2130968708, 2130968783, 2130968786, 
	2130968787, 2130968927, 2130968928, 2130968929, 2130968930, 
	2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 
	2130968936, 2130968937, 2130968938, 2130968939, 2130968941, 
	2130968942, 2130968943, 2130968944, 2130968945, 2130969040, 
	2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 
	2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 
	2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 
	2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 
	2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 
	2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 
	2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 
	2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 
	2130969088, 2130969089, 2130969091, 2130969092, 2130969093, 
	2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 
	2130969101};
	public static final int[] styleableGroup37 = {
	2130968789, 2130969234};
	/**
	 * Close to styleableGroup35 but not position-compatible. Indices 0 to 12 match, then 16843189
	 * and 16843190 take 13 and 14, so 16843551, index 13 in styleableGroup35, is index 15 here. It
	 * also adds 2130968849 and lacks 2130969469, giving 112 entries against 110.
	 */
	public static final int[] styleableGroup38 = {
	16842948, 16842960, 16842972, 16842996, 16842997, 
	16842999, 16843000, 16843001, 16843002, 16843039, 
	16843040, 16843071, 16843072, 16843189, 16843190, 
	16843551, 16843552, 16843553, 16843554, 16843555, 
	16843556, 16843557, 16843558, 16843559, 16843560, 
	16843701, 16843702, 16843770, 16843840, 2130968622, 
	2130968653, 2130968654, 2130968655, 2130968708, 2130968786, 
	2130968787, 2130968849, 2130968862, 2130968927, 2130968928, 
	2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 
	2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 
	2130968939, 2130968941, 2130968942, 2130968943, 2130968944, 
	2130968945, 2130969048, 2130969049, 2130969050, 2130969051, 
	2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 
	2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 
	2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 
	2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 
	2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 
	2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 
	2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 
	2130969087, 2130969088, 2130969089, 2130969091, 2130969092, 
	2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 
	2130969098, 2130969182, 2130969183, 2130969223, 2130969230, 
	2130969455, 2130969457};
	public static final int[] styleableGroup39 = {
	2130969033, 2130969322};
	public static final int[] styleableGroup40 = {
	16842931, 2130969043, 2130969044, 2130969045, 2130969090, 
	2130969099, 2130969100};
	public static final int[] styleableGroup41 = {
	2130968630, 2130968828, 2130968829, 2130968830, 2130968831, 
	2130968832, 2130968833, 2130968835, 2130968836};
	public static final int[] styleableGroup42 = {
	2130968628, 2130968629, 2130968652, 2130968760, 2130968867, 
	2130968960, 2130969303, 2130969406};
	public static final int[] styleableGroup43 = {
	2130968756, 2130968880, 2130968911, 2130968975, 2130969288, 
	2130969293};
	public static final int[] styleableGroup44 = {
	2130968656, 2130968657};
	public static final int[] styleableGroup45 = {
	16842766, 2130968647, 2130968648, 2130968667, 2130968880, 
	2130968891, 2130968918, 2130968919, 2130968975, 2130968985, 
	2130969160, 2130969247, 2130969264, 2130969279, 2130969282, 
	2130969288, 2130969464};
	/**
	 * Holds only the first id of styleableGroup44, so index 0 gives the same id in both arrays,
	 * while index 1 exists only in styleableGroup44.
	 */
	public static final int[] styleableGroup46 = {
	2130968656};
	public static final int[] styleableGroup47 = {
	2130969024, 2130969108};
	public static final int[] styleableGroup48 = {
	2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 
	2130968953, 2130968954};
	public static final int[] styleableGroup49 = {
	16844082, 16844083, 16844095, 16844143, 16844144, 
	2130968946, 2130968955, 2130968956, 2130968957, 2130969462};
	public static final int[] styleableGroup50 = {
	16843017, 16843264, 2130968958};
	public static final int[] styleableGroup51 = {
	16843165, 16843166, 16843169, 16843170, 16843171, 
	16843172, 16843265, 16843275, 16844048, 16844049, 
	16844050, 16844051};
	public static final int[] styleableGroup52 = {
	16843173, 16844052};
	public static final int[] styleableGroup53 = {
	2130968621, 2130968684, 2130968805, 2130968825, 2130969207, 
	2130969265, 2130969266, 2130969267, 2130969471};
	/**
	 * Its three ids are the last three of styleableGroup21, where they sit at indices 8, 9 and 10
	 * rather than 0, 1 and 2.
	 */
	public static final int[] styleableGroup54 = {
	2130969209, 2130969211, 2130969212};
	public static final int[] styleableGroup55 = {
	16843551, 16843552, 16843553, 16843554, 16843555, 
	16843556, 16843557, 16843558, 16843559, 16843560, 
	16843770, 16843840, 2130968827, 2130968959, 2130969182, 
	2130969184, 2130969455, 2130969457};
	/**
	 * This array and styleableGroup58 both have 20 entries and agree up to index 15, then diverge.
	 * Here 2130969473 is at index 16 and 2130969476 ends the array, while styleableGroup58 puts
	 * 2130969472 at 16 and ends with 2130969475.
	 */
	public static final int[] styleableGroup56 = {
	16843551, 16843554, 16843555, 16843556, 16843557, 
	16843558, 16843559, 16843560, 16843770, 16843840, 
	2130968827, 2130968959, 2130969182, 2130969184, 2130969455, 
	2130969457, 2130969473, 2130969474, 2130969475, 2130969476};
	public static final int[] styleableGroup57 = {
	2130968827, 2130968862, 2130968959, 2130969031, 2130969184, 
	2130969223, 2130969225, 2130969226, 2130969227, 2130969228, 
	2130969297, 2130969455};
	public static final int[] styleableGroup58 = {
	16843551, 16843554, 16843555, 16843556, 16843557, 
	16843558, 16843559, 16843560, 16843770, 16843840, 
	2130968827, 2130968959, 2130969182, 2130969184, 2130969455, 
	2130969457, 2130969472, 2130969473, 2130969474, 2130969475};
	public static final int[] styleableGroup59 = {
	2130968959, 2130969184, 2130969185, 2130969186, 2130969200, 
	2130969202, 2130969203, 2130969459, 2130969460, 2130969461};
	/**
	 * 68 entries, indices 0 to 67. It goes from 2130969078 to 2130969080 without 2130969079, which
	 * styleableGroup35, 36 and 38 include, so positions after that point cannot be found by
	 * counting from the start of that run of values.
	 */
	public static final int[] styleableGroup60 = {
	16842948, 16842996, 16842997, 16842999, 16843000, 
	16843001, 16843002, 16843701, 16843702, 2130968653, 
	2130968654, 2130968655, 2130968708, 2130968786, 2130968787, 
	2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 
	2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 
	2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 
	2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 
	2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 
	2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 
	2130969078, 2130969080, 2130969081, 2130969082, 2130969083, 
	2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 
	2130969089, 2130969091, 2130969092, 2130969093, 2130969094, 
	2130969095, 2130969096, 2130969097, 2130969098, 2130969159, 
	2130969163, 2130969167, 2130969171};
	public static final int[] styleableGroup61 = {
	16842927, 16842948, 16843046, 16843047, 16843048, 
	2130968855, 2130968857, 2130969164, 2130969287};
	public static final int[] styleableGroup62 = {
	16842931, 16842996, 16842997, 16843137};
	public static final int[] styleableGroup63 = {
	2130968996, 2130969000};
	public static final int[] styleableGroup64 = {
	16843436, 16843437};
	public static final int[] styleableGroup65 = {
	2130968640, 2130968641, 2130968642, 2130968643};
	public static final int[] styleableGroup66 = {
	2130969127, 2130969128, 2130969129, 2130969130, 2130969131};
	public static final int[] styleableGroup67 = {
	16843296};
	public static final int[] styleableGroup68 = {
	16842964, 16843191, 16843192, 16843193, 16843194, 
	16843237, 2130968647, 2130968648, 2130968813, 2130968880, 
	2130968986, 2130968988, 2130968989, 2130968990, 2130968992, 
	2130968993, 2130969264, 2130969279, 2130969282, 2130969325, 
	2130969326};
	public static final int[] styleableGroup69 = {
	2130968710, 2130969277, 2130969296};
	public static final int[] styleableGroup70 = {
	16843277, 2130968839, 2130968840, 2130968841, 2130968842, 
	2130969196, 2130969254, 2130969487, 2130969488, 2130969489};
	public static final int[] styleableGroup71 = {
	16843191, 16843192, 16843193, 16843194, 2130969008, 
	2130969017, 2130969018, 2130969025, 2130969026, 2130969030};
	public static final int[] styleableGroup72 = {
	16843237, 2130968703, 2130968712, 2130968714, 2130968715, 
	2130968716, 2130969264, 2130969279, 2130969282, 2130969319, 
	2130969325, 2130969326};
	/**
	 * Same two ids in the same order as styleableGroup74, but each is its own array object, so
	 * Arrays.equals returns true and == returns false. The second id is also the only entry of
	 * styleableGroup113.
	 */
	public static final int[] styleableGroup73 = {
	2130968696, 2130969465};
	public static final int[] styleableGroup74 = {
	2130968696, 2130969465};
	/**
	 * This pair recurs in the same order inside many longer arrays, such as styleableGroup23, 26,
	 * 45, 68, 89 and 118, at a different index in each. Only here is 2130969279 at index 0.
	 */
	public static final int[] styleableGroup75 = {
	2130969279, 2130969282};
	/**
	 * Differs from styleableGroup77 only in its first entry, so indices 1 and 2 give the same ids
	 * in both arrays while index 0 does not.
	 */
	public static final int[] styleableGroup76 = {
	16843958, 16844159, 2130969107};
	public static final int[] styleableGroup77 = {
	16842804, 16844159, 2130969107};
	public static final int[] styleableGroup78 = {
	2130968744, 2130969032};
	public static final int[] styleableGroup79 = {
	2130969192};
	public static final int[] styleableGroup80 = {
	16842766, 16842960, 16843156, 16843230, 16843231, 
	16843232};
	/**
	 * 23 entries. 16842766 is index 1 here because 16842754 precedes it, while it is index 0 in
	 * styleableGroup80, 45 and 104.
	 */
	public static final int[] styleableGroup81 = {
	16842754, 16842766, 16842960, 16843014, 16843156, 
	16843230, 16843231, 16843233, 16843234, 16843235, 
	16843236, 16843237, 16843375, 2130968590, 2130968610, 
	2130968612, 2130968620, 2130968790, 2130968992, 2130968993, 
	2130969199, 2130969285, 2130969441};
	public static final int[] styleableGroup82 = {
	16842926, 16843052, 16843053, 16843054, 16843055, 
	16843056, 16843057, 2130969246, 2130969327};
	public static final int[] styleableGroup83 = {
	2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 
	2130969177};
	public static final int[] styleableGroup84 = {
	2130968622, 2130968862, 2130969181, 2130969183, 2130969223, 
	2130969455};
	public static final int[] styleableGroup85 = {
	2130969201, 2130969204};
	public static final int[] styleableGroup86 = {
	2130968625, 2130968826, 2130969040, 2130969179, 2130969182, 
	2130969289};
	public static final int[] styleableGroup87 = {
	2130968843, 2130969041};
	public static final int[] styleableGroup88 = {
	2130969370, 2130969371, 2130969372};
	public static final int[] styleableGroup89 = {
	16842964, 16842973, 16843039, 2130968880, 2130968968, 
	2130969007, 2130969009, 2130969011, 2130969012, 2130969013, 
	2130969014, 2130969017, 2130969018, 2130969019, 2130969020, 
	2130969021, 2130969022, 2130969023, 2130969027, 2130969030, 
	2130969165, 2130969279, 2130969282};
	public static final int[] styleableGroup90 = {
	2130968741, 2130969368};
	public static final int[] styleableGroup91 = {
	2130968859, 2130968860, 2130968861, 2130969106, 2130969155, 
	2130969162, 2130969187, 2130969195, 2130969205, 2130969442, 
	2130969443, 2130969444};
	public static final int[] styleableGroup92 = {
	16843126, 16843465, 2130969206};
	public static final int[] styleableGroup93 = {
	2130969316};
	public static final int[] styleableGroup94 = {
	16842972, 16843551, 2130969079, 2130969182, 2130969469};
	public static final int[] styleableGroup95 = {
	2130969150};
	public static final int[] styleableGroup96 = {
	2130969169, 2130969466};
	public static final int[] styleableGroup97 = {
	2130969208, 2130969214};
	public static final int[] styleableGroup98 = {
	16842948, 16842987, 16842993, 2130968920, 2130968921, 
	2130968922, 2130968923, 2130968924, 2130969042, 2130969263, 
	2130969302, 2130969308};
	public static final int[] styleableGroup99 = {
	2130969004};
	public static final int[] styleableGroup100 = {
	2130968663};
	public static final int[] styleableGroup101 = {
	16842970, 16843039, 16843296, 16843364, 2130968746, 
	2130968782, 2130968845, 2130968962, 2130968994, 2130969039, 
	2130969251, 2130969252, 2130969271, 2130969272, 2130969328, 
	2130969336, 2130969470};
	public static final int[] styleableGroup102 = {
	2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 
	2130968814, 2130968815, 2130968816, 2130968817, 2130968818};
	public static final int[] styleableGroup103 = {
	2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 
	2130968802, 2130968803, 2130969279, 2130969282, 2130969325, 
	2130969326};
	public static final int[] styleableGroup104 = {
	16842766, 16842788, 16843078, 16843486, 16843487, 
	2130968966, 2130968967, 2130969034, 2130969035, 2130969407, 
	2130969408, 2130969409, 2130969410, 2130969411, 2130969415, 
	2130969416, 2130969417, 2130969421, 2130969446, 2130969447, 
	2130969448, 2130969450};
	public static final int[] styleableGroup105 = {
	2130969299, 2130969300, 2130969301};
	public static final int[] styleableGroup106 = {
	16843039, 2130968611, 2130968623, 2130968644, 2130968647, 
	2130968648, 2130968880, 2130969156};
	public static final int[] styleableGroup107 = {
	16842930, 16843126, 16843131, 16843362, 2130969241};
	public static final int[] styleableGroup108 = {
	16842960, 2130968788};
	public static final int[] styleableGroup109 = {
	16843036, 16843156, 16843157, 16843158, 16843532, 
	16843533};
	public static final int[] styleableGroup110 = {
	16843161};
	public static final int[] styleableGroup111 = {
	2130968846};
	public static final int[] styleableGroup112 = {
	16843044, 16843045, 16843074, 2130969290, 2130969306, 
	2130969337, 2130969338, 2130969340, 2130969412, 2130969413, 
	2130969414, 2130969445, 2130969452, 2130969453};
	public static final int[] styleableGroup113 = {
	2130969465};
	public static final int[] styleableGroup114 = {
	16842754, 16842994, 16843087};
	/**
	 * 26 entries in ascending order, indices 0 to 25. The values are consecutive except that
	 * 2130969364 is absent, so 2130969365 is at index 23 rather than 24.
	 */
	public static final int[] styleableGroup115 = {
	2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 
	2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 
	2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 
	2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 
	2130969361, 2130969362, 2130969363, 2130969365, 2130969366, 
	2130969367};
	public static final int[] styleableGroup116 = {
	16842901, 16842902, 16842903, 16842904, 16842906, 
	16842907, 16843105, 16843106, 16843107, 16843108, 
	16843692, 16844165, 2130968947, 2130968956, 2130969374, 
	2130969402};
	public static final int[] styleableGroup117 = {
	2130969400};
	/**
	 * Exactly 63 entries, indices 0 to 62, so the largest index constant in the class, 62, reaches
	 * its final id, 2130969335, and no index beyond that is valid.
	 */
	public static final int[] styleableGroup118 = {
	16842766, 16842906, 16843088, 2130968673, 2130968674, 
	2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 
	2130968680, 2130968681, 2130968682, 2130968683, 2130968819, 
	2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 
	2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 
	2130968888, 2130968893, 2130968894, 2130968895, 2130968896, 
	2130968897, 2130968898, 2130968899, 2130968903, 2130968970, 
	2130968971, 2130968972, 2130968973, 2130968978, 2130968979, 
	2130968980, 2130968981, 2130969218, 2130969219, 2130969220, 
	2130969221, 2130969222, 2130969231, 2130969232, 2130969233, 
	2130969243, 2130969244, 2130969245, 2130969279, 2130969282, 
	2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 
	2130969333, 2130969334, 2130969335};
	public static final int[] styleableGroup119 = {
	16842804, 2130968889, 2130968890};
	public static final int[] styleableGroup120 = {
	16842927, 16843072, 2130968691, 2130968754, 2130968755, 
	2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 
	2130968796, 2130969125, 2130969126, 2130969157, 2130969165, 
	2130969190, 2130969191, 2130969241, 2130969329, 2130969330, 
	2130969331, 2130969424, 2130969426, 2130969427, 2130969428, 
	2130969429, 2130969430, 2130969431, 2130969432, 2130969433};
	public static final int[] styleableGroup121 = {
	16842804, 16842965, 16842998, 16843071, 16843072, 
	16843087, 2130968647};
	/**
	 * Its 11 ids are entries 1 to 11 of styleableGroup55, each one position lower: 16843552 is
	 * index 0 here and index 1 there.
	 */
	public static final int[] styleableGroup122 = {
	16843552, 16843553, 16843554, 16843555, 16843556, 
	16843557, 16843558, 16843559, 16843560, 16843770, 
	16843840};
	public static final int[] styleableGroup123 = {
	16842960, 2130968637, 2130968784, 2130968785, 2130968876, 
	2130969041, 2130969180, 2130969223, 2130969309, 2130969454, 
	2130969456};
	public static final int[] styleableGroup124 = {
	2130968788, 2130969259, 2130969260, 2130969261, 2130969262};
	public static final int[] styleableGroup125 = {
	16842752, 16842970, 2130969210, 2130969213, 2130969404};
	public static final int[] styleableGroup126 = {
	16842964, 2130968647, 2130968648};
	/**
	 * Single entry, 16842948, which is index 0 in styleableGroup35, 36, 38, 60 and 98, and index 1
	 * in styleableGroup61.
	 */
	public static final int[] styleableGroup127 = {
	16842948};
	/**
	 * Three entries, indices 0 to 2, in ascending order. 16842960 also opens styleableGroup09, 108
	 * and 123.
	 */
	public static final int[] styleableGroup128 = {
	16842960, 16842994, 16842995};
}
