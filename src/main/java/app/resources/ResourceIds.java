/*
 * Supplies fixed lookup data: int arrays of ids, each array standing for one styleable, plus int
 * positions used to pick single entries out of them with an array[position] read. The class
 * declares no methods and no instance fields, so callers read the static fields directly, and
 * nothing is computed at run time beyond building the arrays when the class is initialised. A
 * position constant stays correct only while the array it is used with keeps the same entries in
 * front of that position. Each INDEX_ field is a static final int set to a literal, so Java
 * compilers copy its value into the classes that read it, and a changed value here reaches those
 * classes only after they are recompiled.
 */
package app.resources;

/**
 * Styleable attribute tables: each int[] lists the attribute ids of one styleable,
 * and the int constants are positions of single attributes inside those arrays.
 */
public final class ResourceIds {
  /**
   * The constants appear in name order rather than by value or by array, so adjacent lines such as
   * INDEX_A = 3 and INDEX_A1 = 0 need not belong together. Each value is a zero-based position. As
   * array[INDEX_A] it is in range only when that array has more than 3 entries; otherwise the read
   * throws ArrayIndexOutOfBoundsException.
   */
  public static final int INDEX_A = 3;
  /**
   * Position 0 is the first entry. Every array in this class except STYLEABLE_d and STYLEABLE_q
   * has at least one entry, so a zero position works with all the others and with neither of those
   * two empty arrays.
   */
  public static final int INDEX_A1 = 0;
  public static final int INDEX_A3 = 1;
  /**
   * Sharing the value 1 with INDEX_A3 is not a clash, because a constant names only a slot, and
   * the id found there depends on the array it is applied to. Position 1 gives 2130968662 in
   * STYLEABLE_a but 16843161 in STYLEABLE_i. Replacing one constant with another of equal value is
   * therefore correct only when both are meant for the same array.
   */
  public static final int INDEX_A4 = 1;
  public static final int INDEX_A6 = 3;
  /**
   * Names ending in 7 climb by one per letter, from INDEX_a7 = 13 up to INDEX_W7 = 61. A value as
   * high as 39 is in range only for arrays with at least 40 entries. Used on a short one such as
   * the two-entry STYLEABLE_f, the read throws ArrayIndexOutOfBoundsException.
   */
  public static final int INDEX_A7 = 39;
  public static final int INDEX_B = 4;
  public static final int INDEX_B1 = 1;
  public static final int INDEX_B3 = 2;
  public static final int INDEX_B4 = 2;
  public static final int INDEX_B6 = 4;
  public static final int INDEX_B7 = 40;
  public static final int INDEX_C = 5;
  public static final int INDEX_C1 = 2;
  public static final int INDEX_C3 = 3;
  public static final int INDEX_C4 = 3;
  public static final int INDEX_C5 = 0;
  public static final int INDEX_C6 = 5;
  public static final int INDEX_C7 = 41;
  public static final int INDEX_D = 6;
  public static final int INDEX_D0 = 0;
  public static final int INDEX_D3 = 4;
  public static final int INDEX_D4 = 4;
  public static final int INDEX_D5 = 1;
  public static final int INDEX_D6 = 6;
  public static final int INDEX_D7 = 42;
  public static final int INDEX_E = 7;
  public static final int INDEX_E3 = 5;
  public static final int INDEX_E5 = 2;
  public static final int INDEX_E6 = 7;
  public static final int INDEX_E7 = 43;
  public static final int INDEX_F = 8;
  /**
   * The run from INDEX_A3 to INDEX_I3 skips 6, going from INDEX_E3 = 5 to INDEX_F3 = 7. A run can
   * leave positions unnamed, so adding one to a neighbour's value is not a reliable way to work
   * out the position of an entry that has no constant.
   */
  public static final int INDEX_F3 = 7;
  public static final int INDEX_F5 = 3;
  public static final int INDEX_F6 = 8;
  public static final int INDEX_F7 = 44;
  public static final int INDEX_G = 9;
  public static final int INDEX_G0 = 0;
  public static final int INDEX_G3 = 8;
  public static final int INDEX_G5 = 4;
  public static final int INDEX_G6 = 9;
  public static final int INDEX_G7 = 45;
  public static final int INDEX_H = 10;
  public static final int INDEX_H0 = 1;
  public static final int INDEX_H3 = 9;
  public static final int INDEX_H5 = 5;
  public static final int INDEX_H6 = 10;
  public static final int INDEX_H7 = 46;
  public static final int INDEX_I = 11;
  /**
   * INDEX_I0 = 3 follows INDEX_H0 = 1, while INDEX_D0 and INDEX_G0 both hold 0. Values under one
   * suffix can repeat as well as skip, so read the value itself rather than counting names.
   */
  public static final int INDEX_I0 = 3;
  public static final int INDEX_I3 = 10;
  public static final int INDEX_I5 = 6;
  public static final int INDEX_I6 = 12;
  public static final int INDEX_I7 = 47;
  public static final int INDEX_J = 12;
  public static final int INDEX_J0 = 4;
  public static final int INDEX_J5 = 7;
  public static final int INDEX_J6 = 14;
  public static final int INDEX_J7 = 48;
  public static final int INDEX_K = 13;
  public static final int INDEX_K0 = 5;
  /**
   * Names ending in 3 start over at 0 here, after INDEX_I3 = 10, and start over again at INDEX_W3,
   * INDEX_a3 and INDEX_v3. One suffix can therefore cover several separate runs, and the name
   * alone does not show which array a constant fits.
   */
  public static final int INDEX_K3 = 0;
  public static final int INDEX_K5 = 8;
  public static final int INDEX_K7 = 49;
  public static final int INDEX_L = 14;
  public static final int INDEX_L0 = 6;
  public static final int INDEX_L3 = 1;
  public static final int INDEX_L5 = 9;
  /**
   * The 6 names restart as well: INDEX_J6 is 14, then INDEX_L6 and INDEX_N6 are both 0 and
   * INDEX_O6 continues at 1.
   */
  public static final int INDEX_L6 = 0;
  public static final int INDEX_L7 = 50;
  public static final int INDEX_M = 15;
  public static final int INDEX_M0 = 7;
  public static final int INDEX_M3 = 2;
  public static final int INDEX_M7 = 51;
  public static final int INDEX_N = 16;
  public static final int INDEX_N0 = 8;
  public static final int INDEX_N3 = 3;
  public static final int INDEX_N6 = 0;
  public static final int INDEX_N7 = 52;
  public static final int INDEX_O = 17;
  public static final int INDEX_O0 = 9;
  public static final int INDEX_O3 = 4;
  public static final int INDEX_O6 = 1;
  public static final int INDEX_O7 = 53;
  public static final int INDEX_P = 18;
  public static final int INDEX_P0 = 10;
  public static final int INDEX_P3 = 5;
  public static final int INDEX_P6 = 2;
  public static final int INDEX_P7 = 54;
  public static final int INDEX_Q = 19;
  public static final int INDEX_Q0 = 11;
  public static final int INDEX_Q3 = 6;
  public static final int INDEX_Q6 = 3;
  public static final int INDEX_Q7 = 55;
  public static final int INDEX_R = 20;
  public static final int INDEX_R0 = 12;
  public static final int INDEX_R1 = 0;
  public static final int INDEX_R3 = 7;
  public static final int INDEX_R6 = 4;
  public static final int INDEX_R7 = 56;
  public static final int INDEX_S = 21;
  public static final int INDEX_S0 = 13;
  public static final int INDEX_S1 = 2;
  public static final int INDEX_S2 = 0;
  public static final int INDEX_S3 = 8;
  public static final int INDEX_S6 = 5;
  public static final int INDEX_S7 = 57;
  public static final int INDEX_T = 22;
  public static final int INDEX_T0 = 14;
  public static final int INDEX_T1 = 3;
  public static final int INDEX_T2 = 1;
  public static final int INDEX_T3 = 9;
  public static final int INDEX_T6 = 6;
  public static final int INDEX_T7 = 58;
  public static final int INDEX_U = 23;
  public static final int INDEX_U0 = 15;
  public static final int INDEX_U1 = 4;
  public static final int INDEX_U2 = 2;
  public static final int INDEX_U6 = 7;
  public static final int INDEX_U7 = 59;
  public static final int INDEX_V = 24;
  public static final int INDEX_V0 = 16;
  public static final int INDEX_V1 = 5;
  public static final int INDEX_V2 = 3;
  public static final int INDEX_V5 = 0;
  public static final int INDEX_V6 = 8;
  public static final int INDEX_V7 = 60;
  public static final int INDEX_W = 25;
  public static final int INDEX_W0 = 17;
  public static final int INDEX_W1 = 6;
  public static final int INDEX_W2 = 4;
  public static final int INDEX_W3 = 0;
  public static final int INDEX_W5 = 1;
  public static final int INDEX_W6 = 9;
  public static final int INDEX_W7 = 61;
  public static final int INDEX_X = 26;
  public static final int INDEX_X0 = 18;
  public static final int INDEX_X2 = 5;
  public static final int INDEX_X3 = 1;
  public static final int INDEX_X4 = 0;
  public static final int INDEX_X5 = 2;
  public static final int INDEX_X6 = 10;
  /**
   * The 7 run jumps from INDEX_W7 = 61 to 64, and no constant in this class holds 62 or 63.
   * Positions 62 and 63 have no name here, so code that needs them cannot take them from this
   * class.
   */
  public static final int INDEX_X7 = 64;
  public static final int INDEX_Y0 = 19;
  public static final int INDEX_Y1 = 0;
  public static final int INDEX_Y2 = 6;
  public static final int INDEX_Y3 = 2;
  public static final int INDEX_Y5 = 3;
  public static final int INDEX_Y6 = 11;
  public static final int INDEX_Y7 = 65;
  public static final int INDEX_Z0 = 20;
  public static final int INDEX_Z1 = 1;
  public static final int INDEX_Z3 = 3;
  public static final int INDEX_Z5 = 4;
  public static final int INDEX_Z6 = 12;
  public static final int INDEX_Z7 = 66;
  public static final int INDEX_a1 = 21;
  public static final int INDEX_a3 = 0;
  public static final int INDEX_a4 = 4;
  public static final int INDEX_a6 = 5;
  public static final int INDEX_a7 = 13;
  /**
   * The run carries on past the end of the alphabet under the suffix 8: INDEX_a8 = 67 follows
   * INDEX_Z7 = 66, and the run climbs by one per letter up to INDEX_g8.
   */
  public static final int INDEX_a8 = 67;
  public static final int INDEX_b1 = 22;
  public static final int INDEX_b2 = 0;
  public static final int INDEX_b3 = 1;
  public static final int INDEX_b4 = 6;
  public static final int INDEX_b5 = 0;
  public static final int INDEX_b6 = 6;
  public static final int INDEX_b7 = 14;
  public static final int INDEX_b8 = 68;
  public static final int INDEX_c0 = 0;
  public static final int INDEX_c1 = 23;
  public static final int INDEX_c2 = 1;
  public static final int INDEX_c3 = 2;
  public static final int INDEX_c4 = 7;
  public static final int INDEX_c6 = 7;
  public static final int INDEX_c7 = 15;
  public static final int INDEX_c8 = 69;
  public static final int INDEX_d0 = 1;
  public static final int INDEX_d1 = 24;
  public static final int INDEX_d2 = 2;
  public static final int INDEX_d3 = 3;
  public static final int INDEX_d4 = 8;
  public static final int INDEX_d6 = 8;
  public static final int INDEX_d7 = 16;
  public static final int INDEX_d8 = 70;
  public static final int INDEX_e0 = 2;
  public static final int INDEX_e1 = 25;
  public static final int INDEX_e2 = 3;
  public static final int INDEX_e3 = 4;
  public static final int INDEX_e4 = 9;
  public static final int INDEX_e5 = 0;
  public static final int INDEX_e6 = 9;
  public static final int INDEX_e7 = 17;
  public static final int INDEX_e8 = 71;
  public static final int INDEX_f0 = 3;
  public static final int INDEX_f1 = 26;
  public static final int INDEX_f2 = 4;
  public static final int INDEX_f3 = 5;
  public static final int INDEX_f4 = 10;
  public static final int INDEX_f6 = 10;
  public static final int INDEX_f7 = 18;
  public static final int INDEX_f8 = 72;
  public static final int INDEX_g0 = 4;
  public static final int INDEX_g1 = 27;
  public static final int INDEX_g2 = 5;
  public static final int INDEX_g3 = 6;
  public static final int INDEX_g6 = 11;
  public static final int INDEX_g7 = 19;
  /**
   * At 73, INDEX_g8 is the largest position in the class, so an array read with it needs at least
   * 74 entries. STYLEABLE_M6 has exactly 74 (positions 0 to 73) and STYLEABLE_v has 127, while
   * most arrays here are far shorter.
   */
  public static final int INDEX_g8 = 73;
  public static final int INDEX_h0 = 5;
  public static final int INDEX_h1 = 28;
  public static final int INDEX_h2 = 6;
  public static final int INDEX_h3 = 7;
  public static final int INDEX_h6 = 12;
  public static final int INDEX_h7 = 20;
  public static final int INDEX_i0 = 6;
  public static final int INDEX_i1 = 29;
  public static final int INDEX_i2 = 7;
  public static final int INDEX_i3 = 8;
  public static final int INDEX_i5 = 0;
  public static final int INDEX_i6 = 13;
  public static final int INDEX_i7 = 21;
  /**
   * INDEX_i8, INDEX_j8 and INDEX_k8 hold 0, 1 and 2, unlike INDEX_a8 to INDEX_g8 at 67 to 73. A
   * shared suffix alone does not place constants in the same run.
   */
  public static final int INDEX_i8 = 0;
  public static final int INDEX_j0 = 7;
  public static final int INDEX_j1 = 30;
  public static final int INDEX_j2 = 8;
  public static final int INDEX_j3 = 9;
  public static final int INDEX_j4 = 0;
  public static final int INDEX_j5 = 1;
  public static final int INDEX_j6 = 14;
  public static final int INDEX_j7 = 22;
  public static final int INDEX_j8 = 1;
  public static final int INDEX_k0 = 8;
  public static final int INDEX_k1 = 31;
  public static final int INDEX_k2 = 9;
  public static final int INDEX_k3 = 10;
  public static final int INDEX_k4 = 1;
  public static final int INDEX_k5 = 2;
  public static final int INDEX_k6 = 15;
  public static final int INDEX_k7 = 23;
  public static final int INDEX_k8 = 2;
  public static final int INDEX_l0 = 9;
  public static final int INDEX_l1 = 32;
  public static final int INDEX_l2 = 10;
  public static final int INDEX_l3 = 11;
  public static final int INDEX_l5 = 3;
  public static final int INDEX_l6 = 16;
  public static final int INDEX_l7 = 24;
  public static final int INDEX_m0 = 10;
  public static final int INDEX_m1 = 33;
  public static final int INDEX_m2 = 11;
  public static final int INDEX_m3 = 12;
  public static final int INDEX_m4 = 0;
  public static final int INDEX_m5 = 4;
  public static final int INDEX_m6 = 17;
  public static final int INDEX_m7 = 25;
  /**
   * Taken together, INDEX_n, INDEX_o, INDEX_p and INDEX_A through INDEX_X hold each value from 0
   * to 26 exactly once. Any single array read with all of them must have at least 27 entries.
   */
  public static final int INDEX_n = 0;
  public static final int INDEX_n0 = 11;
  public static final int INDEX_n1 = 34;
  public static final int INDEX_n2 = 12;
  public static final int INDEX_n3 = 13;
  public static final int INDEX_n4 = 1;
  public static final int INDEX_n5 = 5;
  public static final int INDEX_n6 = 18;
  public static final int INDEX_n7 = 26;
  public static final int INDEX_o = 1;
  public static final int INDEX_o0 = 12;
  public static final int INDEX_o1 = 35;
  /**
   * INDEX_o2 = 15 follows INDEX_n2 = 12, skipping 13 and 14. INDEX_r3 = 19 likewise follows
   * INDEX_q3 = 16. Gaps of more than one occur, not only single skips.
   */
  public static final int INDEX_o2 = 15;
  public static final int INDEX_o3 = 14;
  public static final int INDEX_o5 = 6;
  public static final int INDEX_o6 = 19;
  public static final int INDEX_o7 = 27;
  public static final int INDEX_p = 2;
  public static final int INDEX_p0 = 13;
  public static final int INDEX_p1 = 36;
  public static final int INDEX_p2 = 16;
  public static final int INDEX_p3 = 15;
  public static final int INDEX_p5 = 7;
  public static final int INDEX_p6 = 20;
  public static final int INDEX_p7 = 28;
  public static final int INDEX_q0 = 14;
  public static final int INDEX_q1 = 37;
  public static final int INDEX_q3 = 16;
  public static final int INDEX_q4 = 0;
  public static final int INDEX_q5 = 8;
  public static final int INDEX_q6 = 21;
  public static final int INDEX_q7 = 29;
  public static final int INDEX_r0 = 15;
  /**
   * INDEX_r1 = 39 follows INDEX_q1 = 37, and no name ending in 1 holds 38.
   */
  public static final int INDEX_r1 = 39;
  public static final int INDEX_r2 = 0;
  public static final int INDEX_r3 = 19;
  public static final int INDEX_r4 = 1;
  public static final int INDEX_r5 = 9;
  public static final int INDEX_r6 = 22;
  public static final int INDEX_r7 = 30;
  public static final int INDEX_s0 = 16;
  public static final int INDEX_s1 = 40;
  public static final int INDEX_s3 = 20;
  public static final int INDEX_s4 = 2;
  public static final int INDEX_s6 = 23;
  public static final int INDEX_s7 = 31;
  public static final int INDEX_t0 = 17;
  public static final int INDEX_t1 = 41;
  public static final int INDEX_t3 = 21;
  public static final int INDEX_t6 = 24;
  public static final int INDEX_t7 = 32;
  public static final int INDEX_u0 = 18;
  public static final int INDEX_u4 = 0;
  public static final int INDEX_u5 = 2;
  public static final int INDEX_u6 = 25;
  public static final int INDEX_u7 = 33;
  public static final int INDEX_v0 = 19;
  public static final int INDEX_v3 = 0;
  public static final int INDEX_v4 = 1;
  public static final int INDEX_v5 = 3;
  public static final int INDEX_v6 = 26;
  public static final int INDEX_v7 = 34;
  public static final int INDEX_w0 = 20;
  public static final int INDEX_w2 = 0;
  public static final int INDEX_w3 = 1;
  public static final int INDEX_w4 = 2;
  public static final int INDEX_w5 = 4;
  public static final int INDEX_w7 = 35;
  public static final int INDEX_x = 0;
  public static final int INDEX_x0 = 21;
  public static final int INDEX_x1 = 0;
  public static final int INDEX_x2 = 1;
  public static final int INDEX_x3 = 2;
  public static final int INDEX_x5 = 5;
  public static final int INDEX_x6 = 0;
  public static final int INDEX_x7 = 36;
  public static final int INDEX_y = 1;
  public static final int INDEX_y0 = 23;
  public static final int INDEX_y1 = 1;
  public static final int INDEX_y2 = 2;
  public static final int INDEX_y3 = 3;
  public static final int INDEX_y5 = 6;
  public static final int INDEX_y6 = 1;
  public static final int INDEX_y7 = 37;
  public static final int INDEX_z = 2;
  public static final int INDEX_z4 = 0;
  public static final int INDEX_z6 = 2;
  public static final int INDEX_z7 = 38;
  /**
   * Holds 29 ids in ascending order, so valid positions are 0 to 28. A read by position returns
   * whatever id sits there at that moment: 2130969070 is at position 12 now, so inserting an id
   * anywhere before it moves it to 13, and a constant holding 12 would then pick a different id.
   */
  public static final int[] STYLEABLE_a = new int[] {
    2130968655, 2130968662, 2130968663, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 
    2130968966, 2130969008, 2130969035, 2130969036, 2130969070, 2130969206, 2130969214, 2130969220, 
    2130969221, 2130969225, 2130969243, 2130969268, 2130969404, 2130969536, 2130969592, 2130969611, 
    2130969612, 2130969746, 2130969750, 2130969894, 2130969908};

  /**
   * A one-entry array: only position 0 is valid, and any larger constant used with it throws
   * ArrayIndexOutOfBoundsException. Its only id, 16842931, is also the first entry of
   * STYLEABLE_M1, STYLEABLE_M2 and STYLEABLE_Q4.
   */
  public static final int[] STYLEABLE_b = new int[] {
    16842931};

  /**
   * Its single id 16843071 is at position 0 here and in STYLEABLE_B0, but at position 11 in
   * STYLEABLE_H1. An id does not keep one position across arrays, so a position is meaningful only
   * together with its array.
   */
  public static final int[] STYLEABLE_c = new int[] {
    16843071};

  /**
   * An empty array has length 0, so any indexed read throws ArrayIndexOutOfBoundsException, and a
   * loop over it runs zero times. It can only be used whole.
   */
  public static final int[] STYLEABLE_d = new int[0];

  /**
   * Six ids, all of which except 2130968875 also occur in STYLEABLE_a. They land at different
   * positions there: 2130968655 and 2130968662 sit at 0 and 1 in both arrays, but 2130969206 is at
   * 3 here and 13 in STYLEABLE_a, and 2130969908 is at 5 here and 28 there. A constant written for
   * one array cannot be reused for the other.
   */
  public static final int[] STYLEABLE_e = new int[] {
    2130968655, 2130968662, 2130968875, 2130969206, 2130969750, 2130969908};

  /**
   * Two entries, so only positions 0 and 1 are in range; a constant such as INDEX_A7 = 39 fails on
   * this array.
   */
  public static final int[] STYLEABLE_f = new int[] {
    2130969101, 2130969250};

  /**
   * Eight ids in ascending order. The one id below 2130000000 comes first, at position 0, and the
   * seven larger ids take positions 1 to 7. The arrays that mix both sizes place the smaller ids
   * at the front in the same way.
   */
  public static final int[] STYLEABLE_g = new int[] {
    16842994, 2130968730, 2130968733, 2130969393, 2130969394, 2130969532, 2130969684, 2130969692};

  /**
   * Six ids, listed in the same order as in STYLEABLE_O5, so a position gives the same id in both
   * arrays. They are still two distinct array objects, so a reference comparison between them is
   * false.
   */
  public static final int[] STYLEABLE_h = new int[] {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

  /**
   * Two entries: 16842960 at position 0 and 16843161 at position 1. In STYLEABLE_j and
   * STYLEABLE_P5 the same 16843161 is at position 0, so position 1 here corresponds to position 0
   * there.
   */
  public static final int[] STYLEABLE_i = new int[] {
    16842960, 16843161};

  /**
   * Four ids in ascending order, positions 0 to 3, with 16843161 first; the other three are
   * consecutive values.
   */
  public static final int[] STYLEABLE_j = new int[] {
    16843161, 16843849, 16843850, 16843851};

  /**
   * Nine ids, positions 0 to 8, with 2130969070 at position 3 compared with 12 in STYLEABLE_a. The
   * first id, 16842964, also opens STYLEABLE_Z2 and STYLEABLE_r8.
   */
  public static final int[] STYLEABLE_k = new int[] {
    16842964, 16843919, 16844096, 2130969070, 2130969102, 2130969382, 2130969383, 2130969384, 
    2130969736};

  public static final int[] STYLEABLE_l = new int[] {
    2130969727, 2130969728, 2130969732, 2130969733};

  public static final int[] STYLEABLE_m = new int[] {
    2130969378, 2130969379, 2130969380};

  /**
   * Empty, like STYLEABLE_d. Each new int[0] creates its own object, so STYLEABLE_d == STYLEABLE_q
   * is false even though both have length 0; Arrays.equals compares contents and returns true for
   * them.
   */
  public static final int[] STYLEABLE_q = new int[0];

  /**
   * Four ids, one small id at position 0 followed by three larger ones in ascending order; valid
   * positions are 0 to 3.
   */
  public static final int[] STYLEABLE_r = new int[] {
    16843033, 2130969715, 2130969891, 2130969892};

  /**
   * Four ids. 16843074 at position 0 here is at position 2 in STYLEABLE_R5, another case where the
   * same id has a different position in another array.
   */
  public static final int[] STYLEABLE_s = new int[] {
    16843074, 2130969885, 2130969886, 2130969887};

  /**
   * Seven ids, positions 0 to 6, all below 2130000000. The first, 16842804, is also at position 0
   * in STYLEABLE_u, STYLEABLE_F0, STYLEABLE_t4, STYLEABLE_f5, STYLEABLE_g5, STYLEABLE_h8 and
   * STYLEABLE_m8.
   */
  public static final int[] STYLEABLE_t = new int[] {
    16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

  /**
   * Twenty-two ids, positions 0 to 21. Its last ids, 2130969172, 2130969181, 2130969800 and
   * 2130969855, sit at 16, 17, 20 and 21. STYLEABLE_w6 ends with the same four ids, but at
   * positions 12 to 15.
   */
  public static final int[] STYLEABLE_u = new int[] {
    16842804, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130969048, 2130969049, 
    2130969050, 2130969051, 2130969053, 2130969054, 2130969055, 2130969056, 2130969074, 2130969136, 
    2130969172, 2130969181, 2130969297, 2130969386, 2130969800, 2130969855};

  /**
   * The longest array here, with 127 ids at positions 0 to 126, so it accepts every position
   * constant in this class. The ascending order skips values, for example going from 2130968590
   * straight to 2130968592, so position cannot be worked out from the difference between ids.
   */
  public static final int[] STYLEABLE_v = new int[] {
    16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 
    2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 
    2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 
    2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 
    2130968609, 2130968610, 2130968616, 2130968620, 2130968621, 2130968622, 2130968623, 2130968646, 
    2130968703, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968734, 2130968735, 
    2130968822, 2130968833, 2130968888, 2130968889, 2130968890, 2130968892, 2130968893, 2130968894, 
    2130968895, 2130968920, 2130968922, 2130968943, 2130968976, 2130969026, 2130969031, 2130969032, 
    2130969038, 2130969043, 2130969061, 2130969062, 2130969066, 2130969067, 2130969069, 2130969220, 
    2130969237, 2130969389, 2130969390, 2130969391, 2130969392, 2130969395, 2130969396, 2130969397, 
    2130969398, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403, 2130969567, 2130969568, 
    2130969569, 2130969591, 2130969593, 2130969619, 2130969621, 2130969622, 2130969623, 2130969649, 
    2130969654, 2130969656, 2130969657, 2130969703, 2130969704, 2130969763, 2130969823, 2130969825, 
    2130969826, 2130969827, 2130969829, 2130969830, 2130969831, 2130969832, 2130969843, 2130969844, 
    2130969911, 2130969912, 2130969914, 2130969915, 2130969956, 2130969971, 2130969972, 2130969973, 
    2130969974, 2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980};

  /**
   * Twenty-seven ids, positions 0 to 26, all at or above 2130968644, in ascending order.
   */
  public static final int[] STYLEABLE_w = new int[] {
    2130968644, 2130968656, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968672, 
    2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 
    2130968681, 2130968682, 2130969222, 2130969223, 2130969296, 2130969462, 2130969466, 2130969543, 
    2130969545, 2130969954, 2130969955};

  /**
   * Ten ids, positions 0 to 9, with a single small id at position 0.
   */
  public static final int[] STYLEABLE_Y = new int[] {
    16843065, 2130969211, 2130969244, 2130969249, 2130969476, 2130969675, 2130969677, 2130969923, 
    2130969926, 2130969933};

  /**
   * Seventeen ids, positions 0 to 16. 2130969070 sits at position 2 here.
   */
  public static final int[] STYLEABLE_Z = new int[] {
    2130968618, 2130968664, 2130969070, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 
    2130969125, 2130969126, 2130969215, 2130969471, 2130969535, 2130969559, 2130969561, 2130969562, 
    2130969633};

  /**
   * Five ids. The pair 2130969661, 2130969669 sits at positions 3 and 4, and the same adjacent
   * pair recurs in many other arrays at other positions, for example 21 and 22 in STYLEABLE_b0.
   */
  public static final int[] STYLEABLE_a0 = new int[] {
    16843072, 2130968951, 2130969262, 2130969661, 2130969669};

  /**
   * Twenty-four ids, positions 0 to 23. The three small ids take positions 0 to 2, and 2130969661
   * and 2130969669 sit at 21 and 22.
   */
  public static final int[] STYLEABLE_b0 = new int[] {
    16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968690, 2130968691, 2130968692, 
    2130968693, 2130968695, 2130968696, 2130968697, 2130968698, 2130969189, 2130969409, 2130969410, 
    2130969411, 2130969559, 2130969561, 2130969562, 2130969566, 2130969661, 2130969669, 2130969674};

  public static final int[] STYLEABLE_z0 = new int[] {
    2130968628};

  public static final int[] STYLEABLE_A0 = new int[] {
    2130969618, 2130969672};

  /**
   * Thirteen ids, positions 0 to 12. It opens with 16843071 and 16843072, which STYLEABLE_H1 holds
   * at positions 11 and 12.
   */
  public static final int[] STYLEABLE_B0 = new int[] {
    16843071, 16843072, 2130968797, 2130968798, 2130968799, 2130968801, 2130968802, 2130968803, 
    2130968967, 2130968968, 2130968970, 2130968971, 2130968973};

  /**
   * Eleven consecutive ids, 2130968805 to 2130968815, so here position equals the id minus
   * 2130968805: 2130968810 is at 5. STYLEABLE_U5 shows that this arithmetic does not hold once ids
   * skip values.
   */
  public static final int[] STYLEABLE_C0 = new int[] {
    2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 
    2130968813, 2130968814, 2130968815};

  public static final int[] STYLEABLE_E0 = new int[] {
    16843016, 2130968819, 2130968820, 2130968821};

  /**
   * Forty-two ids, positions 0 to 41. The seven small ids come first, at positions 0 to 6.
   */
  public static final int[] STYLEABLE_F0 = new int[] {
    16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968825, 
    2130968826, 2130968830, 2130968831, 2130968834, 2130968835, 2130968836, 2130968838, 2130968839, 
    2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968849, 2130968850, 2130968851, 
    2130968853, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 
    2130969088, 2130969212, 2130969226, 2130969231, 2130969635, 2130969661, 2130969669, 2130969680, 
    2130969845, 2130969860};

  public static final int[] STYLEABLE_u1 = new int[] {
    2130968824, 2130968845, 2130968846, 2130968847, 2130969658, 2130969693, 2130969695};

  public static final int[] STYLEABLE_v1 = new int[] {
    2130969245, 2130969247, 2130969248};

  public static final int[] STYLEABLE_w1 = new int[] {
    2130968864, 2130968867};

  public static final int[] STYLEABLE_z1 = new int[] {
    2130968865, 2130969440, 2130969659};

  /**
   * Twenty-four ids in ascending order, all above 2130968878, positions 0 to 23.
   */
  public static final int[] STYLEABLE_D1 = new int[] {
    2130968879, 2130968880, 2130968881, 2130968974, 2130969104, 2130969105, 2130969106, 2130969107, 
    2130969108, 2130969109, 2130969110, 2130969111, 2130969119, 2130969183, 2130969465, 2130969643, 
    2130969645, 2130969737, 2130969894, 2130969896, 2130969897, 2130969904, 2130969907, 2130969910};

  public static final int[] STYLEABLE_E1 = new int[] {
    2130969306, 2130969307};

  public static final int[] STYLEABLE_F1 = new int[] {
    16843173, 16843551, 16844359, 2130968629, 2130969292};

  /**
   * Four ids. 16843015 and 2130968727 open both this array and STYLEABLE_V3 at positions 0 and 1,
   * but 2130968736 is at 2 here and at 5 in STYLEABLE_V3, because STYLEABLE_V3 has three more ids
   * in between.
   */
  public static final int[] STYLEABLE_G1 = new int[] {
    16843015, 2130968727, 2130968736, 2130968737};

  /**
   * A long ascending list that opens with 16842948, the single id of STYLEABLE_s8. 16842960 is at
   * position 1 and 16843071 at 11.
   */
  public static final int[] STYLEABLE_H1 = new int[] {
    16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 
    16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 
    16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 
    16843702, 16843770, 16843840, 2130968633, 2130968636, 2130968684, 2130968685, 2130968686, 
    2130968817, 2130968956, 2130968957, 2130969047, 2130969152, 2130969153, 2130969154, 2130969155, 
    2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 
    2130969164, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969202, 2130969311, 
    2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 
    2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 
    2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 
    2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 
    2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 
    2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969361, 2130969362, 2130969363, 
    2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969373, 2130969381, 
    2130969526, 2130969527, 2130969575, 2130969583, 2130969589, 2130969613, 2130969614, 2130969615, 
    2130969936, 2130969938, 2130969940, 2130969961};

  public static final int[] STYLEABLE_I1 = new int[] {
    16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 
    16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 
    16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 
    16844092, 2130968684, 2130968685, 2130968686, 2130968817, 2130968856, 2130968857, 2130968858, 
    2130968859, 2130968860, 2130968953, 2130968956, 2130968957, 2130969152, 2130969153, 2130969154, 
    2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 
    2130969163, 2130969164, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969202, 
    2130969300, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 
    2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 
    2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 
    2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 
    2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 
    2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969361, 
    2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 
    2130969373, 2130969374, 2130969381};

  public static final int[] STYLEABLE_J1 = new int[] {
    2130968959, 2130969588};

  public static final int[] STYLEABLE_K1 = new int[] {
    16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 
    16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 
    16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 
    16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968636, 2130968684, 
    2130968685, 2130968686, 2130968817, 2130968952, 2130968956, 2130968957, 2130969025, 2130969047, 
    2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 
    2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969166, 2130969167, 2130969168, 
    2130969169, 2130969170, 2130969202, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 
    2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 
    2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969330, 2130969331, 2130969332, 
    2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 
    2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 
    2130969349, 2130969350, 2130969351, 2130969353, 2130969354, 2130969355, 2130969356, 2130969361, 
    2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 
    2130969373, 2130969381, 2130969526, 2130969527, 2130969575, 2130969583, 2130969589, 2130969615, 
    2130969725, 2130969938, 2130969940};

  public static final int[] STYLEABLE_L1 = new int[] {
    2130969291, 2130969735};

  public static final int[] STYLEABLE_M1 = new int[] {
    16842931, 2130969303, 2130969304, 2130969305, 2130969357, 2130969371, 2130969372};

  /**
   * Eleven ids. After 2130968643 at position 0, ids 2130969002 to 2130969007 fill positions 1 to
   * 6. 2130969008 is absent, so 2130969009 takes position 7 rather than 8.
   */
  public static final int[] STYLEABLE_N1 = new int[] {
    2130968643, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969009, 
    2130969010, 2130969011, 2130969473};

  public static final int[] STYLEABLE_O1 = new int[] {
    2130968641, 2130968642, 2130968683, 2130968887, 2130969052, 2130969188, 2130969702, 2130969866};

  /**
   * A single entry, 2130969070, at position 0. The same id is at 1 in STYLEABLE_Q1, 2 in
   * STYLEABLE_Z and STYLEABLE_O4, 3 in STYLEABLE_k, 4 in STYLEABLE_a2, 6 in STYLEABLE_B5 and
   * STYLEABLE_f5, 8 in STYLEABLE_Q4, 9 in STYLEABLE_Z2 and 12 in STYLEABLE_a.
   */
  public static final int[] STYLEABLE_P1 = new int[] {
    2130969070};

  public static final int[] STYLEABLE_Q1 = new int[] {
    2130968878, 2130969070, 2130969112, 2130969113, 2130969212, 2130969680, 2130969685};

  /**
   * Two ids, and STYLEABLE_q2 holds only the first of them. Position 0 agrees between the two
   * arrays, while position 1 exists only here.
   */
  public static final int[] STYLEABLE_X1 = new int[] {
    2130968687, 2130968688};

  public static final int[] STYLEABLE_a2 = new int[] {
    16842766, 2130968664, 2130968665, 2130968702, 2130969070, 2130969088, 2130969127, 2130969128, 
    2130969212, 2130969224, 2130969464, 2130969609, 2130969635, 2130969661, 2130969669, 2130969680, 
    2130969948};

  public static final int[] STYLEABLE_q2 = new int[] {
    2130968687};

  public static final int[] STYLEABLE_s2 = new int[] {
    2130969279, 2130969387};

  /**
   * Seven consecutive ids, 2130969173 to 2130969179, at positions 0 to 6.
   */
  public static final int[] STYLEABLE_t2 = new int[] {
    2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179};

  public static final int[] STYLEABLE_u2 = new int[] {
    16844082, 16844083, 16844095, 16844143, 16844144, 2130969171, 2130969180, 2130969181, 
    2130969182, 2130969945};

  public static final int[] STYLEABLE_v2 = new int[] {
    16843017, 16843264, 2130969185};

  /**
   * Three ids. STYLEABLE_A2 is the same list without 16842960, so 16842961 is at position 2 here
   * but at 1 there. Removing one entry shifts every position after it down by one.
   */
  public static final int[] STYLEABLE_z2 = new int[] {
    16842755, 16842960, 16842961};

  public static final int[] STYLEABLE_A2 = new int[] {
    16842755, 16842961};

  public static final int[] STYLEABLE_B2 = new int[] {
    16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 
    16844048, 16844049, 16844050, 16844051};

  public static final int[] STYLEABLE_C2 = new int[] {
    16843173, 16844052};

  public static final int[] STYLEABLE_D2 = new int[] {
    2130968631, 2130968699, 2130968721, 2130968975, 2130968996, 2130969238, 2130969239, 2130969240, 
    2130969241, 2130969557, 2130969637, 2130969638, 2130969641, 2130969963};

  public static final int[] STYLEABLE_E2 = new int[] {
    2130969409, 2130969410, 2130969411, 2130969559, 2130969561, 2130969562, 2130969564, 2130969566};

  /**
   * Nineteen ids. It has 16843552 and 16843553, which STYLEABLE_G2 lacks, so shared ids that
   * follow sit two places later here: 2130969001 is at 12 in this array and at 10 in STYLEABLE_G2.
   */
  public static final int[] STYLEABLE_F2 = new int[] {
    16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 
    16843559, 16843560, 16843770, 16843840, 2130969001, 2130969187, 2130969526, 2130969528, 2130969936, 
    2130969938, 2130969940};

  /**
   * Twenty-one ids whose first sixteen match STYLEABLE_I2 position for position. After that they
   * differ: 2130969965 is at 16 here but at 17 in STYLEABLE_I2, which places 2130969964 before it.
   */
  public static final int[] STYLEABLE_G2 = new int[] {
    16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 
    16843770, 16843840, 2130969001, 2130969187, 2130969526, 2130969528, 2130969938, 2130969940, 
    2130969965, 2130969966, 2130969967, 2130969968, 2130969969};

  public static final int[] STYLEABLE_H2 = new int[] {
    2130969001, 2130969047, 2130969187, 2130969289, 2130969528, 2130969575, 2130969577, 
    2130969578, 2130969579, 2130969580, 2130969696, 2130969938};

  /**
   * Same length as STYLEABLE_G2 with an equal first sixteen entries. Positions 16 to 20 hold
   * 2130969964 to 2130969968, one id lower at each position than in STYLEABLE_G2.
   */
  public static final int[] STYLEABLE_I2 = new int[] {
    16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 
    16843770, 16843840, 2130969001, 2130969187, 2130969526, 2130969528, 2130969938, 2130969940, 
    2130969964, 2130969965, 2130969966, 2130969967, 2130969968};

  public static final int[] STYLEABLE_J2 = new int[] {
    2130969187, 2130969528, 2130969529, 2130969530, 2130969546, 2130969548, 2130969549, 
    2130969942, 2130969943, 2130969944, 2130969958, 2130969959, 2130969960};

  public static final int[] STYLEABLE_K2 = new int[] {
    16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 
    16843702, 2130968684, 2130968685, 2130968686, 2130968817, 2130968956, 2130968957, 2130969202, 
    2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 
    2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 
    2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 
    2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 
    2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 
    2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969361, 2130969362, 2130969363, 
    2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969373, 2130969381, 
    2130969463, 2130969468, 2130969475, 2130969479};

  public static final int[] STYLEABLE_L2 = new int[] {
    16842927, 16842948, 16843046, 16843047, 16843048, 2130969036, 2130969041, 2130969469, 
    2130969678};

  public static final int[] STYLEABLE_M2 = new int[] {
    16842931, 16842996, 16842997, 16843137};

  public static final int[] STYLEABLE_N2 = new int[] {
    2130969242, 2130969246, 2130969932};

  public static final int[] STYLEABLE_O2 = new int[] {
    16843436, 16843437};

  public static final int[] STYLEABLE_P2 = new int[] {
    2130968657, 2130968658, 2130968659, 2130968660, 2130968664};

  public static final int[] STYLEABLE_Q2 = new int[] {
    2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417};

  public static final int[] STYLEABLE_R2 = new int[] {
    16843296, 16843916, 2130969060, 2130969688, 2130969689, 2130969690, 2130969691};

  public static final int[] STYLEABLE_Z2 = new int[] {
    16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 
    2130968984, 2130969070, 2130969225, 2130969227, 2130969228, 2130969229, 2130969232, 2130969233, 
    2130969635, 2130969661, 2130969669, 2130969738, 2130969739, 2130969909};

  public static final int[] STYLEABLE_u3 = new int[] {
    16842766, 2130968823, 2130969658, 2130969695};

  public static final int[] STYLEABLE_z3 = new int[] {
    16843277, 2130968664, 2130969012, 2130969013, 2130969014, 2130969015, 2130969542, 2130969620, 
    2130969981, 2130969982, 2130969983};

  public static final int[] STYLEABLE_J3 = new int[] {
    16843191, 16843192, 16843193, 16843194, 2130969260, 2130969272, 2130969273, 2130969280, 
    2130969281, 2130969286};

  public static final int[] STYLEABLE_U3 = new int[] {
    16843237, 2130968800, 2130968825, 2130968827, 2130968828, 2130968829, 2130968830, 2130969635, 
    2130969661, 2130969669, 2130969729, 2130969738, 2130969739};

  public static final int[] STYLEABLE_V3 = new int[] {
    16843015, 2130968727, 2130968729, 2130968731, 2130968732, 2130968736, 2130968816, 2130968832, 
    2130969091, 2130969098, 2130969951};

  public static final int[] STYLEABLE_g4 = new int[] {
    2130969730, 2130969731};

  public static final int[] STYLEABLE_h4 = new int[] {
    2130969037, 2130969039, 2130969040, 2130969042, 2130969298};

  public static final int[] STYLEABLE_i4 = new int[] {
    2130968736, 2130969951};

  /**
   * Just the pair 2130969661, 2130969669 at positions 0 and 1. Other arrays hold the same adjacent
   * pair elsewhere: 3 and 4 in STYLEABLE_a0, 6 and 7 in STYLEABLE_t5, 7 and 8 in STYLEABLE_s5.
   */
  public static final int[] STYLEABLE_l4 = new int[] {
    2130969661, 2130969669};

  public static final int[] STYLEABLE_o4 = new int[] {
    2130969870, 2130969871, 2130969872, 2130969873, 2130969927, 2130969928, 2130969929};

  /**
   * Differs from STYLEABLE_t4 only at position 0, so positions 1 and 2 give the same ids, 16844159
   * and 2130969386, in both arrays.
   */
  public static final int[] STYLEABLE_p4 = new int[] {
    16843958, 16844159, 2130969386};

  /**
   * Starts with 16842804, the same id that opens STYLEABLE_t and STYLEABLE_u, and shares positions
   * 1 and 2 with STYLEABLE_p4.
   */
  public static final int[] STYLEABLE_t4 = new int[] {
    16842804, 16844159, 2130969386};

  public static final int[] STYLEABLE_x4 = new int[] {
    2130968664, 2130968866, 2130969290};

  public static final int[] STYLEABLE_y4 = new int[] {
    2130969405, 2130969407, 2130969535, 2130969747, 2130969895};

  public static final int[] STYLEABLE_E4 = new int[] {
    16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

  public static final int[] STYLEABLE_F4 = new int[] {
    16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 
    16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 
    2130968630, 2130968960, 2130969232, 2130969233, 2130969544, 2130969676, 2130969917};

  public static final int[] STYLEABLE_G4 = new int[] {
    16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969608, 
    2130969740};

  public static final int[] STYLEABLE_H4 = new int[] {
    2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485};

  public static final int[] STYLEABLE_I4 = new int[] {
    2130968633, 2130968636, 2130969047, 2130969525, 2130969527, 2130969575, 2130969613, 
    2130969614, 2130969615, 2130969938};

  public static final int[] STYLEABLE_J4 = new int[] {
    2130969547, 2130969550};

  public static final int[] STYLEABLE_K4 = new int[] {
    2130968639, 2130968998, 2130969300, 2130969486, 2130969526, 2130969681};

  public static final int[] STYLEABLE_L4 = new int[] {
    2130969016, 2130969301};

  public static final int[] STYLEABLE_M4 = new int[] {
    2130969797, 2130969798, 2130969799};

  public static final int[] STYLEABLE_N4 = new int[] {
    16843093, 16843097, 16843173, 2130969408, 2130969661};

  public static final int[] STYLEABLE_O4 = new int[] {
    2130968614, 2130968664, 2130969070, 2130969258, 2130969259, 2130969264, 2130969265, 2130969269, 
    2130969270, 2130969271, 2130969283, 2130969284, 2130969285, 2130969286, 2130969295, 2130969470};

  public static final int[] STYLEABLE_P4 = new int[] {
    2130969205, 2130969267, 2130969472, 2130969559, 2130969564, 2130969566, 2130969661, 2130969669};

  /**
   * Thirty-six ids, positions 0 to 35. Four small ids come first, and 2130969070 is at position 8.
   */
  public static final int[] STYLEABLE_Q4 = new int[] {
    16842931, 16842964, 16842973, 16843039, 2130968705, 2130969039, 2130969040, 2130969058, 
    2130969070, 2130969205, 2130969259, 2130969261, 2130969263, 2130969264, 2130969265, 2130969266, 
    2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 
    2130969282, 2130969284, 2130969286, 2130969287, 2130969470, 2130969661, 2130969669, 2130969741, 
    2130969742, 2130969743, 2130969744, 2130969918};

  public static final int[] STYLEABLE_R4 = new int[] {
    2130968863, 2130969796};

  public static final int[] STYLEABLE_S4 = new int[] {
    2130968645, 2130969044, 2130969045, 2130969046, 2130969385, 2130969459, 2130969467, 2130969531, 
    2130969540, 2130969552, 2130969636, 2130969710, 2130969711, 2130969712, 2130969713, 2130969714, 
    2130969919, 2130969920, 2130969921};

  public static final int[] STYLEABLE_T4 = new int[] {
    16843126, 16843465, 2130969556};

  public static final int[] STYLEABLE_U4 = new int[] {
    2130969726};

  public static final int[] STYLEABLE_V4 = new int[] {
    16842972, 16843551, 2130969345, 2130969526, 2130969961};

  /**
   * One id, 2130969440, at position 0. STYLEABLE_z1 holds it at position 1.
   */
  public static final int[] STYLEABLE_W4 = new int[] {
    2130969440};

  public static final int[] STYLEABLE_Y4 = new int[] {
    2130969477, 2130969953};

  public static final int[] STYLEABLE_Z4 = new int[] {
    2130969558, 2130969565};

  public static final int[] STYLEABLE_a5 = new int[] {
    16842948, 16842987, 16842993, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 
    2130969302, 2130969634, 2130969701, 2130969716};

  public static final int[] STYLEABLE_c5 = new int[] {
    2130969252};

  public static final int[] STYLEABLE_d5 = new int[] {
    2130968694};

  public static final int[] STYLEABLE_f5 = new int[] {
    16842804, 16843087, 16843088, 2130968664, 2130969017, 2130969019, 2130969070, 2130969184, 
    2130969213, 2130969535, 2130969738, 2130969739, 2130969893};

  public static final int[] STYLEABLE_g5 = new int[] {
    16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968634, 
    2130968635, 2130968647, 2130968654, 2130968664, 2130968868, 2130968950, 2130969018, 2130969190, 
    2130969205, 2130969213, 2130969234, 2130969299, 2130969616, 2130969617, 2130969646, 2130969647, 
    2130969648, 2130969745, 2130969754, 2130969950, 2130969962};

  public static final int[] STYLEABLE_h5 = new int[] {
    2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968985, 2130968986, 2130968987, 
    2130968988, 2130968989};

  public static final int[] STYLEABLE_s5 = new int[] {
    2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 
    2130969661, 2130969669, 2130969738, 2130969739};

  public static final int[] STYLEABLE_t5 = new int[] {
    16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968978, 2130969661, 2130969669};

  public static final int[] STYLEABLE_z5 = new int[] {
    16842766, 16842788, 16843078, 16843486, 16843487, 2130969203, 2130969204, 2130969293, 
    2130969294, 2130969478, 2130969867, 2130969868, 2130969869, 2130969874, 2130969875, 2130969876, 
    2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969888, 2130969889, 2130969890, 
    2130969923, 2130969924, 2130969925, 2130969930, 2130969931, 2130969932};

  public static final int[] STYLEABLE_A5 = new int[] {
    2130969698, 2130969699, 2130969700};

  public static final int[] STYLEABLE_B5 = new int[] {
    16843039, 2130968612, 2130968637, 2130968661, 2130968664, 2130968665, 2130969070, 2130969460, 
    2130969661, 2130969669};

  public static final int[] STYLEABLE_M5 = new int[] {
    16842930, 16843126, 16843131, 16843362, 2130969592};

  public static final int[] STYLEABLE_N5 = new int[] {
    16842960, 2130968958};

  /**
   * Matches STYLEABLE_h entry for entry, so positions 0 to 5 mean the same ids in both arrays.
   */
  public static final int[] STYLEABLE_O5 = new int[] {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

  public static final int[] STYLEABLE_P5 = new int[] {
    16843161};

  public static final int[] STYLEABLE_Q5 = new int[] {
    2130969020};

  public static final int[] STYLEABLE_R5 = new int[] {
    16843044, 16843045, 16843074, 2130969683, 2130969709, 2130969759, 2130969760, 2130969764, 
    2130969877, 2130969878, 2130969879, 2130969922, 2130969934, 2130969935};

  public static final int[] STYLEABLE_S5 = new int[] {
    2130969951};

  public static final int[] STYLEABLE_T5 = new int[] {
    16842754, 16842994, 16843087};

  /**
   * Twenty-seven ids with gaps in the values. 2130969767 to 2130969788 fill positions 0 to 21,
   * then 2130969790 is at 22 and 2130969793 at 24. The last id, 2130969795, is 28 above the first
   * yet sits at position 26, so positions must be counted, not computed from id differences.
   */
  public static final int[] STYLEABLE_U5 = new int[] {
    2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 
    2130969775, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 
    2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969788, 2130969790, 2130969791, 
    2130969793, 2130969794, 2130969795};

  public static final int[] STYLEABLE_w6 = new int[] {
    16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 
    16843107, 16843108, 16843692, 16844165, 2130969172, 2130969181, 2130969800, 2130969855};

  /**
   * A one-entry array, so only position 0 is valid.
   */
  public static final int[] STYLEABLE_K6 = new int[] {
    2130969850};

  /**
   * Exactly 74 ids, positions 0 to 73. It is long enough for the largest constant in the class,
   * INDEX_g8 = 73, which selects the last id, 2130969753. Seven small ids come first.
   */
  public static final int[] STYLEABLE_M6 = new int[] {
    16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968710, 
    2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 
    2130968719, 2130968720, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 
    2130968999, 2130969000, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 
    2130969084, 2130969085, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 
    2130969099, 2130969100, 2130969103, 2130969207, 2130969208, 2130969209, 2130969210, 2130969216, 
    2130969217, 2130969218, 2130969219, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 
    2130969585, 2130969586, 2130969587, 2130969605, 2130969606, 2130969607, 2130969661, 2130969669, 
    2130969718, 2130969719, 2130969720, 2130969721, 2130969722, 2130969723, 2130969724, 2130969751, 
    2130969752, 2130969753};

  public static final int[] STYLEABLE_h8 = new int[] {
    16842804, 2130969086, 2130969087};

  /**
   * Thirty ids, positions 0 to 29, with the two small ids 16842927 and 16843072 at positions 0 and
   * 1.
   */
  public static final int[] STYLEABLE_l8 = new int[] {
    16842927, 16843072, 2130968728, 2130968876, 2130968877, 2130968961, 2130968962, 2130968963, 
    2130968964, 2130968965, 2130968966, 2130969404, 2130969406, 2130969461, 2130969470, 2130969533, 
    2130969534, 2130969592, 2130969746, 2130969748, 2130969749, 2130969894, 2130969898, 2130969899, 
    2130969900, 2130969901, 2130969902, 2130969903, 2130969905, 2130969906};

  public static final int[] STYLEABLE_m8 = new int[] {
    16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664, 
    2130969679};

  public static final int[] STYLEABLE_n8 = new int[] {
    16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 
    16843560, 16843770, 16843840, 2130969936};

  public static final int[] STYLEABLE_o8 = new int[] {
    16842960, 2130968653, 2130968954, 2130968955, 2130969064, 2130969301, 2130969523, 2130969575, 
    2130969717, 2130969937, 2130969939};

  public static final int[] STYLEABLE_p8 = new int[] {
    2130968958, 2130969629, 2130969630, 2130969631, 2130969632};

  public static final int[] STYLEABLE_q8 = new int[] {
    16842752, 16842970, 2130969560, 2130969563, 2130969865};

  public static final int[] STYLEABLE_r8 = new int[] {
    16842964, 2130968664, 2130968665};

  /**
   * Single id 16842948, which is also at position 0 in STYLEABLE_H1, STYLEABLE_I1, STYLEABLE_K1,
   * STYLEABLE_K2 and STYLEABLE_a5, and at position 1 in STYLEABLE_L2.
   */
  public static final int[] STYLEABLE_s8 = new int[] {
    16842948};

  /**
   * Three ids, positions 0 to 2. 16842960 at position 0 here is at position 1 in STYLEABLE_z2 and
   * STYLEABLE_H1, so a position taken from those arrays would pick a different id in this one.
   */
  public static final int[] STYLEABLE_t8 = new int[] {
    16842960, 16842994, 16842995};

}
