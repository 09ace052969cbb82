/*
 * Stand-in for MiAppApplication's base class, which no served package holds: a plain Application.
 */
package b.f;

public class b_2 extends android.app.Application {
}
