/*
 * Holds one permission name as a string constant that code can refer to.
 */
package uz.merasoft.esale_deliver;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="uz.merasoft.esale_deliver.permission.C2D_MESSAGE";
  }
}
