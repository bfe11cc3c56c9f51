/*
 * Holds static data only, with no methods: int constants whose values run from 0 to 73, and int
 * arrays that a static initializer fills once. The int constants are constant variables, so javac
 * copies each value into any class that reads it; such reads do not touch this class at run time
 * and do not start its initialization. The first read of any array field does start
 * initialization, and the static block assigns every array before that read returns, so no reader
 * sees a null array field. Values repeat freely among the int constants, and the arrays share many
 * values with one another.
 */
package app.resources;

/**
 * Abstract, with no declared constructor and no instance members, so new ResourceIds() is rejected
 * at compile time and every field is reached through the class name. The int constants are
 * declared in name order by character code: uppercase before lowercase, and a bare letter before
 * its digit forms, so G sits just before G0 and Z8 just before a0. Keeping that order makes a name
 * quick to find.
 */
public abstract class ResourceIds {
    /**
     * A0 through G0 climb by one from 15 to 21, then H0 jumps to 23. Lowercase a0 through g0 climb
     * from 20 to 26, so F0, G0 and H0 hold the same numbers as a0, b0 and d0 (20, 21 and 23).
     * Among the names ending in 0, only c0 holds 22.
     */
    public static final int A0 = 15;
    /**
     * A1 and B1 (40 and 41) stand apart from the other uppercase names ending in 1, which restart
     * at F1 = 0. The numbers 40 and 41 are also held by N8 and O8, so an equal number says nothing
     * about how two names relate.
     */
    public static final int A1 = 40;
    /**
     * Zero is held by many names, among them G, l, w, A2, C3, D2 and F1. Any lookup keyed by these
     * ints cannot tell those names apart, and two of them cannot both label cases in one switch,
     * since duplicate case labels do not compile.
     */
    public static final int A2 = 0;
    public static final int A3 = 6;
    public static final int A4 = 2;
    /**
     * A5 through U5 rise by one from 8 to 28 with no gap, so each value is 8 plus the letter's
     * distance from A. For example, P is 15 letters after A, so P5 = 8 + 15 = 23.
     */
    public static final int A5 = 8;
    public static final int A6 = 9;
    /**
     * A7 through H7 run from 19 to 26. The next uppercase name ending in 7, J7, restarts at 0 and
     * climbs to T7 = 10. U7 then jumps to 12 and V7 to 14, so among the names ending in 7, only s7
     * holds 11 and only u7 holds 13.
     */
    public static final int A7 = 19;
    /**
     * A8 through Z8 rise by one from 27 to 52, and a8 through z8 fill 1 to 26 the same way. With
     * a9 = 53 onward added, these names form one unbroken run from 1 (a8) to 61 (i9). For example,
     * M is 12 letters after A, so M8 = 27 + 12 = 39.
     */
    public static final int A8 = 27;
    public static final int B0 = 16;
    public static final int B1 = 41;
    public static final int B2 = 1;
    public static final int B4 = 3;
    public static final int B5 = 9;
    public static final int B7 = 20;
    public static final int B8 = 28;
    public static final int C0 = 17;
    public static final int C3 = 0;
    /**
     * A4, B4 and C4 hold 2, 3 and 4, then D4 jumps to 6, so no uppercase name ending in 4 holds 5.
     * From D4 the step of one resumes up to H4 = 10.
     */
    public static final int C4 = 4;
    public static final int C5 = 10;
    public static final int C7 = 21;
    public static final int C8 = 29;
    public static final int D0 = 18;
    public static final int D2 = 0;
    public static final int D3 = 1;
    public static final int D4 = 6;
    public static final int D5 = 11;
    /**
     * The uppercase names ending in 6 run from D6 = 2 to H6 = 6, then restart at L6 = 0 and climb
     * to U6 = 9. As a result, D6 and N6 both hold 2, and E6 and O6 both hold 3.
     */
    public static final int D6 = 2;
    public static final int D7 = 22;
    public static final int D8 = 30;
    public static final int E0 = 19;
    public static final int E2 = 1;
    public static final int E3 = 2;
    public static final int E4 = 7;
    public static final int E5 = 12;
    public static final int E6 = 3;
    public static final int E7 = 23;
    public static final int E8 = 31;
    public static final int F0 = 20;
    public static final int F1 = 0;
    public static final int F2 = 2;
    public static final int F3 = 3;
    public static final int F4 = 8;
    public static final int F5 = 13;
    public static final int F6 = 4;
    public static final int F7 = 24;
    public static final int F8 = 32;
    /**
     * The bare uppercase letters G through Z count from 0 to 19 in alphabet order, so each value
     * is the letter's distance from G; Q, for instance, is 10. The single letters A to F are int
     * arrays instead, declared further down.
     */
    public static final int G = 0;
    public static final int G0 = 21;
    public static final int G1 = 1;
    public static final int G2 = 3;
    public static final int G3 = 4;
    public static final int G4 = 9;
    public static final int G5 = 14;
    public static final int G6 = 5;
    public static final int G7 = 25;
    public static final int G8 = 33;
    public static final int H = 1;
    public static final int H0 = 23;
    public static final int H2 = 4;
    public static final int H3 = 5;
    public static final int H4 = 10;
    public static final int H5 = 15;
    public static final int H6 = 6;
    public static final int H7 = 26;
    public static final int H8 = 34;
    public static final int I = 2;
    public static final int I1 = 0;
    public static final int I2 = 5;
    public static final int I3 = 6;
    public static final int I5 = 16;
    public static final int I8 = 35;
    public static final int J = 3;
    public static final int J1 = 1;
    public static final int J2 = 6;
    public static final int J3 = 7;
    public static final int J5 = 17;
    public static final int J7 = 0;
    public static final int J8 = 36;
    public static final int K = 4;
    public static final int K1 = 2;
    public static final int K2 = 7;
    public static final int K3 = 8;
    public static final int K5 = 18;
    public static final int K7 = 1;
    public static final int K8 = 37;
    public static final int L = 5;
    /**
     * L2 jumps from K2 = 7 to 15, and the run then climbs by one to P2 = 19. The uppercase names
     * ending in 2 before it restart twice: A2 and B2 hold 0 and 1, and D2 starts over at 0.
     */
    public static final int L2 = 15;
    public static final int L3 = 9;
    public static final int L4 = 0;
    public static final int L5 = 19;
    public static final int L6 = 0;
    public static final int L7 = 2;
    public static final int L8 = 38;
    public static final int M = 6;
    public static final int M1 = 0;
    public static final int M2 = 16;
    public static final int M3 = 10;
    public static final int M4 = 1;
    public static final int M5 = 20;
    public static final int M6 = 1;
    public static final int M7 = 3;
    public static final int M8 = 39;
    public static final int N = 7;
    public static final int N0 = 0;
    public static final int N1 = 1;
    public static final int N2 = 17;
    public static final int N3 = 11;
    public static final int N5 = 21;
    public static final int N6 = 2;
    public static final int N7 = 4;
    public static final int N8 = 40;
    public static final int O = 8;
    public static final int O0 = 1;
    public static final int O1 = 2;
    public static final int O2 = 18;
    public static final int O3 = 12;
    public static final int O4 = 0;
    public static final int O5 = 22;
    public static final int O6 = 3;
    public static final int O7 = 5;
    public static final int O8 = 41;
    public static final int P = 9;
    public static final int P0 = 2;
    public static final int P1 = 3;
    public static final int P2 = 19;
    public static final int P3 = 13;
    public static final int P4 = 1;
    public static final int P5 = 23;
    public static final int P6 = 4;
    public static final int P7 = 6;
    public static final int P8 = 42;
    public static final int Q = 10;
    public static final int Q0 = 3;
    public static final int Q1 = 4;
    /**
     * Q2 skips from P2 = 19 to 22, and R2 follows with 23, so no uppercase name ending in 2 holds
     * 20 or 21. The lowercase g2 and h2 do hold those two numbers.
     */
    public static final int Q2 = 22;
    public static final int Q3 = 14;
    public static final int Q5 = 24;
    public static final int Q6 = 5;
    public static final int Q7 = 7;
    public static final int Q8 = 43;
    public static final int R = 11;
    public static final int R0 = 4;
    public static final int R1 = 5;
    public static final int R2 = 23;
    public static final int R3 = 15;
    public static final int R5 = 25;
    public static final int R6 = 6;
    public static final int R7 = 8;
    public static final int R8 = 44;
    public static final int S = 12;
    public static final int S0 = 5;
    public static final int S1 = 6;
    public static final int S3 = 16;
    public static final int S4 = 0;
    public static final int S5 = 26;
    public static final int S6 = 7;
    public static final int S7 = 9;
    public static final int S8 = 45;
    public static final int T = 13;
    public static final int T0 = 6;
    public static final int T1 = 7;
    public static final int T2 = 0;
    /**
     * T3 skips from S3 = 16 to 19, so no name ending in 3 holds 17 or 18. U3 and V3 continue at 20
     * and 21, where the uppercase run ending in 3 stops. X3 then restarts at 0.
     */
    public static final int T3 = 19;
    public static final int T4 = 1;
    public static final int T5 = 27;
    public static final int T6 = 8;
    public static final int T7 = 10;
    public static final int T8 = 46;
    public static final int U = 14;
    public static final int U0 = 7;
    public static final int U1 = 8;
    public static final int U3 = 20;
    public static final int U4 = 2;
    public static final int U5 = 28;
    public static final int U6 = 9;
    public static final int U7 = 12;
    public static final int U8 = 47;
    public static final int V = 15;
    public static final int V0 = 8;
    public static final int V1 = 9;
    public static final int V3 = 21;
    /**
     * V5 jumps from U5 = 28 to 31, so no name ending in 5 holds 29 or 30. W5 to Z5 resume the step
     * of one, up to 35.
     */
    public static final int V5 = 31;
    public static final int V7 = 14;
    public static final int V8 = 48;
    public static final int W = 16;
    public static final int W0 = 9;
    public static final int W1 = 10;
    public static final int W4 = 0;
    public static final int W5 = 32;
    public static final int W8 = 49;
    public static final int X = 17;
    public static final int X0 = 10;
    public static final int X1 = 11;
    public static final int X3 = 0;
    public static final int X4 = 1;
    public static final int X5 = 33;
    public static final int X7 = 0;
    public static final int X8 = 50;
    public static final int Y = 18;
    public static final int Y0 = 11;
    public static final int Y1 = 12;
    public static final int Y2 = 0;
    public static final int Y3 = 1;
    public static final int Y4 = 2;
    public static final int Y5 = 34;
    public static final int Y8 = 51;
    public static final int Z = 19;
    public static final int Z0 = 12;
    /**
     * Z1 and a1 both equal 13, and likewise Z3 and a3 both equal 2. In these two endings, the
     * uppercase and lowercase runs overlap by one number where they meet, instead of the lowercase
     * run starting one higher.
     */
    public static final int Z1 = 13;
    public static final int Z2 = 1;
    public static final int Z3 = 2;
    public static final int Z5 = 35;
    public static final int Z7 = 0;
    public static final int Z8 = 52;
    public static final int a0 = 20;
    public static final int a1 = 13;
    public static final int a2 = 14;
    public static final int a3 = 2;
    public static final int a4 = 3;
    public static final int a8 = 1;
    public static final int a9 = 53;
    public static final int b0 = 21;
    public static final int b1 = 14;
    public static final int b2 = 15;
    public static final int b5 = 0;
    public static final int b8 = 2;
    public static final int b9 = 54;
    public static final int c0 = 22;
    public static final int c1 = 15;
    public static final int c2 = 16;
    public static final int c4 = 1;
    public static final int c5 = 1;
    public static final int c8 = 3;
    public static final int c9 = 55;
    public static final int d0 = 23;
    public static final int d1 = 16;
    public static final int d2 = 17;
    public static final int d4 = 2;
    public static final int d5 = 2;
    public static final int d7 = 0;
    public static final int d8 = 4;
    public static final int d9 = 56;
    public static final int e0 = 24;
    public static final int e1 = 17;
    public static final int e2 = 18;
    public static final int e4 = 3;
    public static final int e5 = 3;
    public static final int e7 = 1;
    public static final int e8 = 5;
    public static final int e9 = 57;
    public static final int f0 = 25;
    public static final int f1 = 18;
    public static final int f2 = 19;
    public static final int f4 = 4;
    public static final int f5 = 4;
    public static final int f7 = 2;
    public static final int f8 = 6;
    public static final int f9 = 58;
    public static final int g0 = 26;
    public static final int g1 = 19;
    public static final int g2 = 20;
    public static final int g4 = 5;
    public static final int g6 = 0;
    public static final int g8 = 7;
    public static final int g9 = 59;
    public static final int h1 = 20;
    public static final int h2 = 21;
    /**
     * h4 skips from g4 = 5 to 7, so within the c4 to k4 run nothing holds 6. This is the same gap
     * that D4 leaves after C4 in the uppercase run.
     */
    public static final int h4 = 7;
    public static final int h7 = 0;
    public static final int h8 = 8;
    public static final int h9 = 60;
    public static final int i1 = 21;
    public static final int i2 = 22;
    public static final int i4 = 8;
    public static final int i7 = 1;
    public static final int i8 = 9;
    public static final int i9 = 61;
    public static final int j1 = 22;
    public static final int j2 = 23;
    public static final int j4 = 9;
    public static final int j7 = 2;
    public static final int j8 = 10;
    /**
     * j9 skips from i9 = 61 to 64, so no int constant holds 62 or 63. From j9 the step of one
     * resumes up to s9 = 73, the largest value of any int constant.
     */
    public static final int j9 = 64;
    public static final int k1 = 23;
    public static final int k4 = 10;
    public static final int k7 = 3;
    public static final int k8 = 11;
    public static final int k9 = 65;
    /**
     * The bare lowercase letters l to t count from 0 to 8, and w to y count from 0 to 2. The names
     * u and v belong to arrays, so after t = 8 the next bare lowercase constant, w, restarts at 0.
     */
    public static final int l = 0;
    public static final int l0 = 0;
    public static final int l1 = 24;
    public static final int l2 = 0;
    public static final int l6 = 0;
    public static final int l7 = 4;
    public static final int l8 = 12;
    public static final int l9 = 66;
    public static final int m = 1;
    public static final int m0 = 1;
    public static final int m1 = 25;
    public static final int m2 = 1;
    public static final int m4 = 0;
    public static final int m7 = 5;
    public static final int m8 = 13;
    public static final int m9 = 67;
    public static final int n = 2;
    public static final int n0 = 2;
    public static final int n1 = 26;
    public static final int n4 = 1;
    public static final int n6 = 0;
    public static final int n7 = 6;
    public static final int n8 = 14;
    public static final int n9 = 68;
    public static final int o = 3;
    public static final int o0 = 3;
    public static final int o1 = 27;
    public static final int o4 = 2;
    public static final int o7 = 7;
    public static final int o8 = 15;
    public static final int o9 = 69;
    public static final int p = 4;
    public static final int p0 = 4;
    public static final int p1 = 28;
    public static final int p4 = 3;
    public static final int p7 = 8;
    public static final int p8 = 16;
    public static final int p9 = 70;
    public static final int q = 5;
    public static final int q0 = 5;
    public static final int q1 = 29;
    public static final int q4 = 4;
    public static final int q7 = 9;
    public static final int q8 = 17;
    public static final int q9 = 71;
    public static final int r = 6;
    public static final int r0 = 6;
    public static final int r1 = 30;
    public static final int r4 = 5;
    public static final int r6 = 0;
    public static final int r7 = 10;
    public static final int r8 = 18;
    public static final int r9 = 72;
    public static final int s = 7;
    public static final int s0 = 7;
    public static final int s1 = 31;
    public static final int s4 = 6;
    public static final int s6 = 1;
    public static final int s7 = 11;
    public static final int s8 = 19;
    public static final int s9 = 73;
    public static final int t = 8;
    public static final int t0 = 8;
    public static final int t1 = 32;
    public static final int t4 = 7;
    public static final int t5 = 1;
    public static final int t6 = 2;
    public static final int t7 = 12;
    public static final int t8 = 20;
    public static final int u0 = 9;
    public static final int u1 = 33;
    public static final int u3 = 0;
    public static final int u4 = 8;
    public static final int u5 = 2;
    public static final int u6 = 3;
    public static final int u7 = 13;
    public static final int u8 = 21;
    /**
     * u9, v9 and w9 hold 0, 1 and 2. They are not part of the a9 to s9 run that ends at 73, and
     * t9, the name between s9 and u9, is an int array.
     */
    public static final int u9 = 0;
    public static final int v0 = 10;
    public static final int v1 = 34;
    public static final int v3 = 1;
    public static final int v4 = 9;
    public static final int v5 = 3;
    public static final int v6 = 4;
    public static final int v7 = 14;
    public static final int v8 = 22;
    public static final int v9 = 1;
    public static final int w = 0;
    public static final int w0 = 11;
    public static final int w1 = 35;
    public static final int w3 = 2;
    public static final int w5 = 4;
    public static final int w6 = 5;
    public static final int w7 = 15;
    public static final int w8 = 23;
    public static final int w9 = 2;
    public static final int x = 1;
    public static final int x0 = 12;
    public static final int x1 = 36;
    public static final int x3 = 3;
    public static final int x5 = 5;
    public static final int x6 = 6;
    public static final int x7 = 16;
    public static final int x8 = 24;
    public static final int y = 2;
    public static final int y0 = 13;
    public static final int y1 = 37;
    public static final int y3 = 4;
    public static final int y4 = 0;
    public static final int y5 = 6;
    public static final int y6 = 7;
    public static final int y7 = 17;
    public static final int y8 = 25;
    public static final int z0 = 14;
    /**
     * z1 skips from y1 = 37 to 39, so no lowercase name ending in 1 holds 38. z1 shares 39 with
     * M8.
     */
    public static final int z1 = 39;
    public static final int z3 = 5;
    public static final int z4 = 1;
    public static final int z5 = 7;
    public static final int z6 = 8;
    public static final int z7 = 18;
    public static final int z8 = 26;
    /**
     * These are blank final fields. Java requires each to be assigned exactly once in the static
     * block below, so adding a field here without a matching assignment, or assigning one twice,
     * fails to compile. The final keyword fixes only the reference, so a write to an element
     * through one reader changes what every other reader sees.
     */
    public static final int[] a;
    public static final int[] b;
    public static final int[] c;
    public static final int[] d;
    public static final int[] e;
    public static final int[] f;
    public static final int[] g;
    public static final int[] h;
    public static final int[] i;
    public static final int[] j;
    public static final int[] k;
    public static final int[] u;
    public static final int[] v;
    public static final int[] z;
    public static final int[] A;
    public static final int[] B;
    public static final int[] C;
    public static final int[] D;
    public static final int[] E;
    public static final int[] F;
    public static final int[] h0;
    public static final int[] i0;
    public static final int[] j0;
    public static final int[] k0;
    public static final int[] I0;
    public static final int[] J0;
    public static final int[] K0;
    public static final int[] L0;
    public static final int[] M0;
    public static final int[] C1;
    public static final int[] D1;
    public static final int[] E1;
    public static final int[] H1;
    public static final int[] L1;
    public static final int[] k2;
    public static final int[] n2;
    public static final int[] o2;
    public static final int[] p2;
    public static final int[] q2;
    public static final int[] r2;
    public static final int[] s2;
    public static final int[] t2;
    public static final int[] u2;
    public static final int[] v2;
    public static final int[] w2;
    public static final int[] x2;
    public static final int[] y2;
    public static final int[] z2;
    public static final int[] C2;
    public static final int[] S2;
    public static final int[] U2;
    public static final int[] V2;
    public static final int[] W2;
    public static final int[] X2;
    public static final int[] b3;
    public static final int[] c3;
    public static final int[] d3;
    public static final int[] e3;
    public static final int[] f3;
    public static final int[] g3;
    public static final int[] h3;
    public static final int[] i3;
    public static final int[] j3;
    public static final int[] k3;
    public static final int[] l3;
    public static final int[] m3;
    public static final int[] n3;
    public static final int[] o3;
    public static final int[] p3;
    public static final int[] q3;
    public static final int[] r3;
    public static final int[] s3;
    public static final int[] t3;
    public static final int[] B3;
    public static final int[] W3;
    public static final int[] b4;
    public static final int[] l4;
    public static final int[] w4;
    public static final int[] x4;
    public static final int[] I4;
    public static final int[] J4;
    public static final int[] K4;
    public static final int[] N4;
    public static final int[] Q4;
    public static final int[] R4;
    public static final int[] V4;
    public static final int[] Z4;
    public static final int[] a5;
    public static final int[] g5;
    public static final int[] h5;
    public static final int[] i5;
    public static final int[] j5;
    public static final int[] k5;
    public static final int[] l5;
    public static final int[] m5;
    public static final int[] n5;
    public static final int[] o5;
    public static final int[] p5;
    public static final int[] q5;
    public static final int[] r5;
    public static final int[] s5;
    public static final int[] a6;
    public static final int[] b6;
    public static final int[] c6;
    public static final int[] d6;
    public static final int[] e6;
    public static final int[] f6;
    public static final int[] h6;
    public static final int[] i6;
    public static final int[] j6;
    public static final int[] k6;
    public static final int[] m6;
    public static final int[] o6;
    public static final int[] p6;
    public static final int[] q6;
    public static final int[] B6;
    public static final int[] C6;
    public static final int[] I6;
    public static final int[] J6;
    public static final int[] K6;
    public static final int[] V6;
    public static final int[] W6;
    public static final int[] X6;
    public static final int[] Y6;
    public static final int[] Z6;
    public static final int[] a7;
    public static final int[] b7;
    public static final int[] c7;
    public static final int[] g7;
    public static final int[] I7;
    public static final int[] W7;
    public static final int[] Y7;
    public static final int[] t9;
    public static final int[] x9;
    public static final int[] y9;
    public static final int[] z9;
    public static final int[] A9;
    public static final int[] B9;
    public static final int[] C9;
    public static final int[] D9;
    public static final int[] E9;
    public static final int[] F9;

    static {
        // Runs once, when the class is first initialized, for example on the first read of an
        // array field. No assignment reads another field, so reordering these lines changes no
        // value. Each array lists its values in ascending order with no repeats. Every value lies
        // either in 16842752 to 16844359 or in 2130968579 to 2130970206, and where an array holds
        // both kinds, the lower values come first. The largest, 2130970206, is below
        // Integer.MAX_VALUE (2147483647), so every literal fits an int.
        a = new int[]{2130968655, 2130968662, 2130968663, 2130968926, 2130968927,
                2130968928, 2130968929, 2130968930, 2130968931, 2130968975, 2130969013,
                2130969014, 2130969059, 2130969222, 2130969230, 2130969237, 2130969238,
                2130969244, 2130969379, 2130969404, 2130969545, 2130969715, 2130969774,
                2130969796, 2130969797, 2130969947, 2130969951, 2130970103, 2130970118};
        // b holds a single value, 16842931, which is also the first value of the longer arrays u2,
        // o3 and s5.
        b = new int[]{16842931};
        // The only value of c, 16843071, also appears inside K0, p2, q2, s2, y9 and Y7. Arrays
        // that hold the same number are still separate objects.
        c = new int[]{16843071};
        // d has length 0, as does z. A loop over either runs no times, and reading d[0] throws
        // ArrayIndexOutOfBoundsException. Both are distinct non-null arrays, so a null check
        // passes and d == z is false.
        d = new int[0];
        // Every value in e except 2130968835 also appears in a, including a's first two values and
        // its last value, 2130970118.
        e = new int[]{2130968655, 2130968662, 2130968835, 2130969222, 2130969951, 2130970118};
        f = new int[]{2130969089, 2130969385};
        // g is the first array here to mix the two value ranges: its one low value, 16842994,
        // comes before its seven high values.
        g = new int[]{16842994, 2130968733, 2130968736, 2130969532, 2130969533,
                2130969710, 2130969886, 2130969895};
        // h holds the same six values in the same order as X6 further down. Arrays.equals(h, X6)
        // is true, but they are different objects, so h == X6 is false and a write to one leaves
        // the other unchanged.
        h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // The last value of i, 16843161, is also the first value of j and the only value of Y6.
        i = new int[]{16842960, 16843161};
        j = new int[]{16843161, 16843849, 16843850, 16843851};
        k = new int[]{16842964, 16843919, 16844096, 2130969059, 2130969090,
                2130969521, 2130969522, 2130969523, 2130969936};
        // u skips from 2130969928 to 2130969932. The two values in that gap, 2130969930 and
        // 2130969931, make up all of I4.
        u = new int[]{2130969927, 2130969928, 2130969932, 2130969933};
        v = new int[]{2130969516, 2130969517, 2130969518};
        z = new int[0];
        A = new int[]{16843033, 2130969916, 2130970097, 2130970098};
        B = new int[]{16843074, 2130970091, 2130970092, 2130970093};
        C = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // D holds all four high values of I7 (2130969197, 2130969206, 2130970004 and 2130970064),
        // with 2130969435 and 2130969525 placed between them. D's single low value, 16842804, is
        // not among I7's low values.
        D = new int[]{16842804, 2130968648, 2130968649, 2130968650, 2130968651,
                2130968652, 2130969027, 2130969028, 2130969029, 2130969030, 2130969032,
                2130969033, 2130969034, 2130969035, 2130969063, 2130969148, 2130969197,
                2130969206, 2130969435, 2130969525, 2130970004, 2130970064};
        // E starts with two low values, 16842839 and 16842926, so its high run begins at index 2.
        // Within that run, an index follows from a value only up to the first gap. For example,
        // 2130968591 sits at index 2 + 12 = 14, but 2130968592 is absent, so 2130968593 sits at
        // index 15, not 16.
        E = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581,
                2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587,
                2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594,
                2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
                2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
                2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617,
                2130968620, 2130968621, 2130968622, 2130968623, 2130968645, 2130968705,
                2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968738,
                2130968739, 2130968772, 2130968784, 2130968849, 2130968851, 2130968852,
                2130968854, 2130968855, 2130968856, 2130968857, 2130968882, 2130968884,
                2130968908, 2130968941, 2130969004, 2130969009, 2130969010, 2130969016,
                2130969021, 2130969040, 2130969041, 2130969051, 2130969052, 2130969054,
                2130969237, 2130969371, 2130969528, 2130969529, 2130969530, 2130969531,
                2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969540,
                2130969541, 2130969542, 2130969543, 2130969750, 2130969751, 2130969752,
                2130969773, 2130969775, 2130969805, 2130969807, 2130969808, 2130969809,
                2130969838, 2130969842, 2130969857, 2130969858, 2130969907, 2130969908,
                2130969963, 2130970027, 2130970029, 2130970030, 2130970031, 2130970034,
                2130970035, 2130970036, 2130970037, 2130970048, 2130970053, 2130970121,
                2130970122, 2130970126, 2130970127, 2130970178, 2130970194, 2130970195,
                2130970196, 2130970197, 2130970198, 2130970199, 2130970200, 2130970201,
                2130970202, 2130970203};
        F = new int[]{2130968643, 2130968656, 2130968666, 2130968667, 2130968668,
                2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130968675,
                2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681,
                2130968682, 2130969239, 2130969240, 2130969434, 2130969603, 2130969607,
                2130969722, 2130969724, 2130970175, 2130970176};
        h0 = new int[]{16843065, 2130969227, 2130969380, 2130969626, 2130969878,
                2130969880, 2130970136, 2130970139, 2130970144};
        i0 = new int[]{2130968618, 2130968664, 2130969059, 2130969108, 2130969109,
                2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969231,
                2130969619, 2130969714, 2130969741, 2130969743, 2130969744, 2130969819};
        j0 = new int[]{16843072, 2130968916, 2130969398, 2130969864, 2130969872};
        k0 = new int[]{16843039, 16843040, 16843840, 2130968664, 2130968689,
                2130968690, 2130968691, 2130968692, 2130968693, 2130968695, 2130968696,
                2130968697, 2130968698, 2130969216, 2130969550, 2130969551, 2130969552,
                2130969741, 2130969743, 2130969744, 2130969749, 2130969864, 2130969872,
                2130969877};
        I0 = new int[]{2130968628};
        J0 = new int[]{2130969804, 2130969875};
        K0 = new int[]{16843071, 16843072, 2130968745, 2130968746, 2130968747,
                2130968749, 2130968750, 2130968751, 2130968932, 2130968933, 2130968935,
                2130968936, 2130968938};
        L0 = new int[]{16843016, 2130968769, 2130968770, 2130968771};
        M0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
                16843237, 2130968776, 2130968777, 2130968781, 2130968782, 2130968788,
                2130968789, 2130968790, 2130968792, 2130968793, 2130968794, 2130968795,
                2130968796, 2130968797, 2130968798, 2130968803, 2130968804, 2130968805,
                2130968807, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832,
                2130968833, 2130968834, 2130969076, 2130969228, 2130969245, 2130969250,
                2130969823, 2130969864, 2130969872, 2130969882, 2130970054, 2130970069};
        C1 = new int[]{2130968775, 2130968799, 2130968800, 2130968801, 2130969859,
                2130969896, 2130969898};
        D1 = new int[]{2130969381, 2130969383, 2130969384};
        E1 = new int[]{2130968824, 2130968827};
        H1 = new int[]{2130968825, 2130969581, 2130969860};
        L1 = new int[]{2130968840, 2130968841, 2130968842, 2130968939, 2130969092,
                2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098,
                2130969099, 2130969107, 2130969208, 2130969606, 2130969832, 2130969834,
                2130969937, 2130970103, 2130970105, 2130970106, 2130970113, 2130970117,
                2130970120};
        k2 = new int[]{2130969445, 2130969446};
        n2 = new int[]{16843173, 16843551, 16844359, 2130968629, 2130969429};
        o2 = new int[]{16843015, 2130968730, 2130968740, 2130968741};
        // p2, q2, s2 and m3 each contain a long stretch of consecutive values starting at
        // 2130969450, but the stretches differ. p2, q2 and m3 hold 2130969468 and 2130969491,
        // which s2 skips, and m3 skips 2130969484, which the other three hold. An index that is
        // valid in one of these arrays may therefore name a different value in another.
        p2 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
                16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
                16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
                16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968632, 2130968635, 2130968684, 2130968685, 2130968686, 2130968767,
                2130968921, 2130968922, 2130969026, 2130969173, 2130969174, 2130969175,
                2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181,
                2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188,
                2130969189, 2130969190, 2130969191, 2130969218, 2130969450, 2130969451,
                2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457,
                2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463,
                2130969464, 2130969465, 2130969466, 2130969467, 2130969468, 2130969469,
                2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475,
                2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481,
                2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487,
                2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493,
                2130969494, 2130969495, 2130969497, 2130969498, 2130969500, 2130969501,
                2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969511,
                2130969519, 2130969676, 2130969677, 2130969758, 2130969766, 2130969771,
                2130969799, 2130969800, 2130969801, 2130970147, 2130970149, 2130970151,
                2130970183};
        // q2 lacks 16842960, which p2 holds, and holds 16842965 through 16842969, which p2 lacks.
        // Near its end, q2 also holds 2130969512 between 2130969511 and 2130969519, while p2 goes
        // straight from 2130969511 to 2130969519.
        q2 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969,
                16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700,
                16843701, 16843702, 16843840, 16844091, 16844092, 2130968684, 2130968685,
                2130968686, 2130968767, 2130968811, 2130968812, 2130968813, 2130968814,
                2130968815, 2130968918, 2130968921, 2130968922, 2130969173, 2130969174,
                2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180,
                2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187,
                2130969188, 2130969189, 2130969190, 2130969191, 2130969218, 2130969438,
                2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455,
                2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461,
                2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467,
                2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473,
                2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479,
                2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485,
                2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491,
                2130969492, 2130969493, 2130969494, 2130969495, 2130969497, 2130969498,
                2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505,
                2130969506, 2130969511, 2130969512, 2130969519};
        r2 = new int[]{2130968924, 2130969770};
        // s2 holds 16843189, 16843190, 2130968917 and 2130969002, none of which p2 contains. Its
        // ending, 2130970149 then 2130970151, is shorter than p2's, which also has 2130970147 and
        // 2130970183.
        s2 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
                16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
                16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555,
                16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
                16843770, 16843840, 2130968632, 2130968635, 2130968684, 2130968685,
                2130968686, 2130968767, 2130968917, 2130968921, 2130968922, 2130969002,
                2130969026, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177,
                2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183,
                2130969184, 2130969185, 2130969187, 2130969188, 2130969189, 2130969190,
                2130969191, 2130969218, 2130969450, 2130969451, 2130969452, 2130969453,
                2130969454, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459,
                2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465,
                2130969466, 2130969467, 2130969469, 2130969470, 2130969471, 2130969472,
                2130969473, 2130969474, 2130969475, 2130969476, 2130969477, 2130969478,
                2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484,
                2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490,
                2130969492, 2130969493, 2130969494, 2130969495, 2130969497, 2130969498,
                2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505,
                2130969506, 2130969511, 2130969519, 2130969676, 2130969677, 2130969758,
                2130969766, 2130969771, 2130969801, 2130970149, 2130970151};
        t2 = new int[]{2130969427, 2130969935};
        u2 = new int[]{16842931, 2130969441, 2130969442, 2130969443, 2130969496,
                2130969509, 2130969510};
        v2 = new int[]{2130968642, 2130968967, 2130968968, 2130968969, 2130968972,
                2130968973, 2130968974, 2130968976, 2130968977, 2130968978, 2130969623};
        w2 = new int[]{2130968640, 2130968641, 2130968683, 2130968848, 2130969031,
                2130969214, 2130969905, 2130970075};
        // The only value of x2, 2130969059, recurs in many arrays, among them a, k, i0, y2, C2,
        // q5, s5, o6 and K6.
        x2 = new int[]{2130969059};
        y2 = new int[]{2130968839, 2130969059, 2130969100, 2130969101, 2130969228,
                2130969882, 2130969888};
        z2 = new int[]{2130968687, 2130968688};
        C2 = new int[]{16842766, 2130968664, 2130968665, 2130968704, 2130969059,
                2130969076, 2130969115, 2130969116, 2130969124, 2130969125, 2130969126,
                2130969133, 2130969139, 2130969140, 2130969141, 2130969228, 2130969243,
                2130969605, 2130969795, 2130969823, 2130969864, 2130969872, 2130969882,
                2130970170};
        // S2 is z2 without z2's second value, 2130968688.
        S2 = new int[]{2130968687};
        U2 = new int[]{2130969242, 2130969415, 2130969526, 2130970177};
        V2 = new int[]{2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
                2130969203, 2130969204};
        W2 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144,
                2130969195, 2130969205, 2130969206, 2130969207, 2130970156};
        X2 = new int[]{16843017, 16843264, 2130969211};
        b3 = new int[]{16842755, 16842960, 16842961};
        // c3 is b3 without b3's middle value, 16842960. Removing it keeps the ascending order, so
        // both arrays start with 16842755 and end with 16842961.
        c3 = new int[]{16842755, 16842961};
        d3 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171,
                16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        e3 = new int[]{16843173, 16844052};
        f3 = new int[]{2130968631, 2130968701, 2130968724, 2130968940, 2130968961,
                2130969372, 2130969373, 2130969374, 2130969375, 2130969739, 2130969825,
                2130969826, 2130969829, 2130970185};
        g3 = new int[]{2130969550, 2130969551, 2130969552, 2130969741, 2130969743,
                2130969744, 2130969746, 2130969749};
        // h3 begins with the full run 16843551 to 16843560. i3 and k3 below drop 16843552 and
        // 16843553 from that run, and z9 drops 16843551 instead.
        h3 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
                16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968965,
                2130969213, 2130969676, 2130969678, 2130970147, 2130970149, 2130970151};
        // i3 and k3 both have length 21 and share their first 16 values, through 2130970151. After
        // that, i3 ends with 2130970187 to 2130970191 and k3 ends with 2130970186 to 2130970190,
        // so i3[16] is 2130970187 while k3[16] is 2130970186.
        i3 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
                16843559, 16843560, 16843770, 16843840, 2130968965, 2130969213, 2130969676,
                2130969678, 2130970149, 2130970151, 2130970187, 2130970188, 2130970189,
                2130970190, 2130970191};
        j3 = new int[]{2130968965, 2130969026, 2130969213, 2130969425, 2130969678,
                2130969758, 2130969760, 2130969761, 2130969762, 2130969763, 2130969899, 2130970149};
        k3 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
                16843559, 16843560, 16843770, 16843840, 2130968965, 2130969213, 2130969676,
                2130969678, 2130970149, 2130970151, 2130970186, 2130970187, 2130970188, 2130970189, 2130970190};
        l3 = new int[]{2130969213, 2130969678, 2130969679, 2130969680, 2130969726, 2130969728, 2130969729, 2130970153, 2130970154, 2130970155, 2130970180, 2130970181, 2130970182};
        // m3 ends with 2130969604, 2130969610, 2130969625 and 2130969629 after the shared
        // 2130969519. None of p2, q2 or s2 holds these four values.
        m3 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968684, 2130968685, 2130968686, 2130968767, 2130968921, 2130968922, 2130969218, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969497, 2130969498, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969511, 2130969519, 2130969604, 2130969610, 2130969625, 2130969629};
        n3 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969014, 2130969019, 2130969617, 2130969881};
        o3 = new int[]{16842931, 16842996, 16842997, 16843137};
        p3 = new int[]{2130969378, 2130969382};
        q3 = new int[]{16843436, 16843437};
        r3 = new int[]{2130968657, 2130968658, 2130968659, 2130968660, 2130968664};
        s3 = new int[]{2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558};
        t3 = new int[]{16843296, 16843916, 2130969039, 2130969891, 2130969892, 2130969893, 2130969894};
        B3 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968949, 2130969059, 2130969244, 2130969246, 2130969247, 2130969248, 2130969251, 2130969252, 2130969823, 2130969864, 2130969872, 2130969939, 2130969940, 2130970119};
        W3 = new int[]{16842766, 2130968774, 2130969859, 2130969898};
        b4 = new int[]{16843277, 2130968664, 2130968980, 2130968981, 2130968982, 2130968983, 2130969721, 2130969806, 2130970204, 2130970205, 2130970206};
        l4 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969396, 2130969408, 2130969409, 2130969416, 2130969417, 2130969422};
        w4 = new int[]{16843237, 2130968748, 2130968776, 2130968778, 2130968779, 2130968780, 2130968781, 2130969823, 2130969864, 2130969872, 2130969929, 2130969939, 2130969940};
        x4 = new int[]{16843015, 2130968730, 2130968732, 2130968734, 2130968735, 2130968740, 2130968766, 2130968783, 2130969079, 2130969086, 2130970173};
        I4 = new int[]{2130969930, 2130969931};
        J4 = new int[]{2130969015, 2130969017, 2130969018, 2130969020, 2130969436};
        K4 = new int[]{2130968740, 2130970173};
        // The pair in N4, 2130969864 followed by 2130969872, also appears together in many arrays,
        // among them j0, k0, M0, C2, B3, w4, r5, s5, B6, C6, K6 and Y7.
        N4 = new int[]{2130969864, 2130969872};
        Q4 = new int[]{2130970078, 2130970079, 2130970080, 2130970081, 2130970140, 2130970141, 2130970142};
        R4 = new int[]{16843958, 16844159, 2130969525};
        // V4 differs from R4 only in its first value: 16842804 instead of 16843958. Both have
        // length 3 and end with 16844159 and 2130969525.
        V4 = new int[]{16842804, 16844159, 2130969525};
        Z4 = new int[]{2130968664, 2130968826, 2130969426};
        a5 = new int[]{2130969546, 2130969548, 2130969714, 2130969948, 2130970104};
        g5 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        h5 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968630, 2130968925, 2130969251, 2130969252, 2130969723, 2130969879, 2130970129};
        i5 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969794, 2130969941};
        // j5 is six consecutive values, like s3, so j5[i] equals 2130969630 + i for each i from 0
        // to 5. For example, j5[3] is 2130969633.
        j5 = new int[]{2130969630, 2130969631, 2130969632, 2130969633, 2130969634, 2130969635};
        k5 = new int[]{2130968632, 2130968635, 2130969026, 2130969675, 2130969677, 2130969758, 2130969799, 2130969800, 2130969801, 2130970149};
        l5 = new int[]{2130969727, 2130969730};
        m5 = new int[]{2130968638, 2130968962, 2130969438, 2130969636, 2130969676, 2130969883};
        n5 = new int[]{2130968991, 2130969439};
        o5 = new int[]{2130970001, 2130970002, 2130970003};
        p5 = new int[]{16843093, 16843097, 16843173, 2130969549, 2130969864};
        q5 = new int[]{2130968616, 2130968664, 2130969059, 2130969394, 2130969395, 2130969400, 2130969401, 2130969405, 2130969406, 2130969407, 2130969419, 2130969420, 2130969421, 2130969422, 2130969433, 2130969618};
        r5 = new int[]{2130969221, 2130969403, 2130969620, 2130969741, 2130969746, 2130969749, 2130969864, 2130969872};
        s5 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968708, 2130969017, 2130969018, 2130969037, 2130969059, 2130969221, 2130969395, 2130969397, 2130969399, 2130969400, 2130969401, 2130969402, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969418, 2130969420, 2130969422, 2130969423, 2130969618, 2130969864, 2130969872, 2130969942, 2130969943, 2130969944, 2130969945, 2130970131};
        a6 = new int[]{2130968821, 2130970000};
        b6 = new int[]{2130968644, 2130969022, 2130969023, 2130969024, 2130969524, 2130969600, 2130969609, 2130969681, 2130969719, 2130969732, 2130969824, 2130969911, 2130969912, 2130969913, 2130969914, 2130969915, 2130970132, 2130970133, 2130970134};
        c6 = new int[]{16843126, 16843465, 2130969738};
        d6 = new int[]{2130969926};
        // e6 contains 2130969484, the value m3 skips in its long run, and ends with 2130970183,
        // which is also the last value of p2.
        e6 = new int[]{16842972, 16843551, 2130969484, 2130969676, 2130970183};
        f6 = new int[]{2130969581};
        h6 = new int[]{2130969627, 2130970174};
        i6 = new int[]{2130969740, 2130969748};
        j6 = new int[]{16842948, 16842987, 16842993, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969440, 2130969820, 2130969904, 2130969917};
        k6 = new int[]{2130969387};
        m6 = new int[]{2130968694};
        o6 = new int[]{16842804, 16843087, 16843088, 2130968664, 2130968993, 2130968995, 2130969059, 2130969209, 2130969229, 2130969714, 2130969939, 2130969940, 2130970099};
        p6 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968633, 2130968634, 2130968647, 2130968654, 2130968664, 2130968828, 2130968915, 2130968994, 2130969217, 2130969221, 2130969229, 2130969365, 2130969437, 2130969802, 2130969803, 2130969835, 2130969836, 2130969837, 2130969946, 2130969955, 2130970172, 2130970184};
        // q6 runs from 2130968944 to 2130968954 but skips 2130968949, a value that B3 holds, so q6
        // has length 10, not 11.
        q6 = new int[]{2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954};
        // B6 opens with the full run 2130968932 to 2130968938. K0 holds every value in that run
        // except 2130968934 and 2130968937.
        B6 = new int[]{2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130969864, 2130969872, 2130969939, 2130969940};
        // C6 shares its first five values with k0, from 16843039 through 2130968689. Both also
        // hold the pair 2130969864 and 2130969872, though k0 follows it with 2130969877.
        C6 = new int[]{16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968943, 2130969864, 2130969872};
        I6 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969219, 2130969220, 2130969431, 2130969432, 2130969628, 2130970076, 2130970077, 2130970082, 2130970083, 2130970084, 2130970088, 2130970089, 2130970090, 2130970094, 2130970095, 2130970096, 2130970136, 2130970137, 2130970138, 2130970143};
        J6 = new int[]{2130969901, 2130969902, 2130969903};
        K6 = new int[]{16843039, 2130968613, 2130968636, 2130968661, 2130968664, 2130968665, 2130969059, 2130969601, 2130969864, 2130969872};
        V6 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969774};
        W6 = new int[]{16842960, 2130968923};
        X6 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        Y6 = new int[]{16843161};
        Z6 = new int[]{2130968996};
        a7 = new int[]{16843044, 16843045, 16843074, 2130969885, 2130969910, 2130969959, 2130969960, 2130969964, 2130970085, 2130970086, 2130970087, 2130970135, 2130970145, 2130970146};
        // The only value of b7, 2130970173, is also the last value of both K4 and x4.
        b7 = new int[]{2130970173};
        c7 = new int[]{16842754, 16842994, 16843087};
        // g7 covers 2130969967 to 2130969995 except for 2130969989 and 2130969992, so it has
        // length 27 rather than 29. Indexes follow the values only up to the first gap: 2130969988
        // is at index 21 and 2130969990 at index 22.
        g7 = new int[]{2130969967, 2130969968, 2130969969, 2130969970, 2130969971, 2130969972, 2130969973, 2130969974, 2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980, 2130969981, 2130969982, 2130969983, 2130969984, 2130969985, 2130969986, 2130969987, 2130969988, 2130969990, 2130969991, 2130969993, 2130969994, 2130969995};
        I7 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969197, 2130969206, 2130970004, 2130970064};
        W7 = new int[]{2130970059};
        // Y7 opens with seven low values, from 16842766 to 16843098. Its high values then follow
        // in sorted runs, and its last three, 2130969952 to 2130969954, are its highest.
        Y7 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968963, 2130968964, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969087, 2130969088, 2130969091, 2130969223, 2130969224, 2130969225, 2130969226, 2130969233, 2130969234, 2130969235, 2130969236, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969767, 2130969768, 2130969769, 2130969791, 2130969792, 2130969793, 2130969864, 2130969872, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925, 2130969952, 2130969953, 2130969954};
        t9 = new int[]{16842804, 2130969074, 2130969075};
        // x9 holds 2130968926 to 2130968931 and also 2130969545, 2130969774, 2130969947 and
        // 2130970103. a holds every one of these, though the two arrays differ elsewhere.
        x9 = new int[]{16842927, 16843072, 2130968731, 2130968837, 2130968838, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130969545, 2130969547, 2130969602, 2130969618, 2130969712, 2130969713, 2130969774, 2130969947, 2130969949, 2130969950, 2130970103, 2130970107, 2130970108, 2130970109, 2130970110, 2130970111, 2130970112, 2130970114, 2130970115};
        // The last and only high value of y9, 2130968664, also appears in i0, k0, C2, r3 and D9,
        // among others.
        y9 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664};
        z9 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970147};
        A9 = new int[]{16842960, 2130968653, 2130968919, 2130968920, 2130969049, 2130969439, 2130969673, 2130969758, 2130969918, 2130970148, 2130970150};
        B9 = new int[]{2130968923, 2130969815, 2130969816, 2130969817, 2130969818};
        C9 = new int[]{16842752, 16842970, 2130969742, 2130969745, 2130970074};
        D9 = new int[]{16842964, 2130968664, 2130968665};
        // The only value of E9, 16842948, is also the first value of p2, q2, s2, m3 and j6.
        E9 = new int[]{16842948};
        // F9 begins with 16842960, which is also the first value of i, W6 and A9, and follows it
        // with 16842994 and 16842995.
        F9 = new int[]{16842960, 16842994, 16842995};
    }
}
