// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): a pair, as a rank holds its (effect, amplifier) effects.
package top.theillusivec4.champions.common.util;

public class Tuple<A, B> {

    private final A a;
    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
