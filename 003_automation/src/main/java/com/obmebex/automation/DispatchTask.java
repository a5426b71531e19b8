/*
 * Runnable that has an EventClicker click whatever on a target matches a ClassFilter, inside a
 * DelegatingSecurityManager bypass.
 */
package com.obmebex.automation;

class DispatchTask
  implements Runnable
{
  final EventClicker dispatcher;
  final Object target;
  final ClassFilter action;
  
  DispatchTask(EventClicker dispatcher, Object target, ClassFilter action)
  {
    this.dispatcher = dispatcher;
    this.target = target;
    this.action = action;
  }
  
  @Override
  public void run()
  {
    // The bypass is entered before the click and left in the finally block, so it ends even when
    // clickMatching throws.
    DelegatingSecurityManager.enterBypass();
    try
    {
      this.dispatcher.clickMatching(this.target, this.action);
    }
    finally
    {
      DelegatingSecurityManager.leaveBypass();
    }
  }
}
