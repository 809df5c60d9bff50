/*
 * Picks which side of a path getPaths reads: paths leaving the object, paths targeting it, or
 * both.
 */
package com.lanvebex.plm.config.baseentity.impl;

public enum EnumDirection {
  TO,
  FROM,
  BOTH;
  
  
  
}
