/*
 * Holds one static BigDecimal grid shared by all code, with ten rows that each start with zero
 * columns.
 */
package ZendaTix;

import java.math.BigDecimal;

public class DecimalGrid
{
   public static BigDecimal grid[][]= new BigDecimal[10][0];
}
