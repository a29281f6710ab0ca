package world.landfall.landfallessentials.fluid;

/**
 * Fluid content holder in the Create style: its entries, made through Landfallessentials.REGISTRATE,
 * register when this class loads. None are declared yet.
 */
public class AllFluids {
    public static void register() {
    }
}
