/*
 * Wraps each of the twelve icon and text bodies of the backup screen in a Compose composable
 * lambda, once, when the class is loaded, and hands each out through its own getter. Each
 * getLambdaN returns the field lambdaN, which is built from the body class with the same number.
 * Slot 1 holds BackIconComposable. The fields are static and set once, so every caller of a given
 * getter receives the same wrapper object. The INSTANCE singleton holds no state of its own.
 */
package app.backup.ui;

import androidx.compose.runtime.Composer;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

/**
 * Calling a getter on any instance gives the same result, since every getter only reads a static
 * field.
 */
public final class BackupDumpRestoreComposables {
    public static final BackupDumpRestoreComposables INSTANCE = new BackupDumpRestoreComposables();
    /**
     * The integer key passed to composableLambdaInstance matches the first argument to traceEventStart in the wrapped class.
     * Change both together so the keys stay equal.
     */
    private static Function2<Composer, Integer, Unit> lambda1 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-1874571007, false, BackIconComposable.INSTANCE);
    /**
     * Every slot passes false as the tracked flag of composableLambdaInstance. A new slot should
     * follow the same pattern, with its own key and body INSTANCE.
     */
    private static Function2<Composer, Integer, Unit> lambda2 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-789001520, false, IconComposable2.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda3 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-946435964, false, IconComposable3.INSTANCE);
    /**
     * Slots 4 and 5, 6 and 7, and 8 and 9 each pair a text body with an icon body that look up the
     * same string resource. A change to one of those strings therefore shows up in both slots of
     * its pair.
     */
    private static Function2<Composer, Integer, Unit> lambda4 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(1805969804, false, TextComposable4.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda5 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-367445169, false, IconComposable5.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda6 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(594666243, false, TextComposable6.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda7 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-703016954, false, IconComposable7.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda8 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-1752570620, false, TextComposable8.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda9 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(1244713479, false, IconComposable9.INSTANCE);
    /**
     * Slots 10 to 12 hold text-only bodies. Slots 11 and 12 display the same dialogButtonText
     * resource, but each is kept as its own wrapper with its own key.
     */
    private static Function2<Composer, Integer, Unit> lambda10 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(1416174168, false, TextComposable10.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda11 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(374928039, false, TextComposable11.INSTANCE);
    private static Function2<Composer, Integer, Unit> lambda12 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(921320680, false, TextComposable12.INSTANCE);

    /**
     * Getters run in name order (1, 10, 11, 12, 2 and so on). Their order has no effect: each
     * returns the stored field, never a fresh wrapper, so repeated calls give the identical
     * object.
     */
    public final Function2<Composer, Integer, Unit> getLambda1() {
        return lambda1;
    }

    public final Function2<Composer, Integer, Unit> getLambda10() {
        return lambda10;
    }

    public final Function2<Composer, Integer, Unit> getLambda11() {
        return lambda11;
    }

    public final Function2<Composer, Integer, Unit> getLambda12() {
        return lambda12;
    }

    public final Function2<Composer, Integer, Unit> getLambda2() {
        return lambda2;
    }

    public final Function2<Composer, Integer, Unit> getLambda3() {
        return lambda3;
    }

    public final Function2<Composer, Integer, Unit> getLambda4() {
        return lambda4;
    }

    public final Function2<Composer, Integer, Unit> getLambda5() {
        return lambda5;
    }

    public final Function2<Composer, Integer, Unit> getLambda6() {
        return lambda6;
    }

    public final Function2<Composer, Integer, Unit> getLambda7() {
        return lambda7;
    }

    public final Function2<Composer, Integer, Unit> getLambda8() {
        return lambda8;
    }

    public final Function2<Composer, Integer, Unit> getLambda9() {
        return lambda9;
    }
}
