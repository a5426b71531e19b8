/*
 * Component accessor that tests an object against a Rule and returns the values it matched.
 */
package com.obmebex.automation;

public abstract interface Matcher
  extends ComponentAccessor
{
  public abstract Object[] findValue(Object paramObject, Rule paramRule);
  
  public abstract boolean matches(Object paramObject, Rule paramRule);
}
