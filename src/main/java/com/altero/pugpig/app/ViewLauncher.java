/*
 * Describes which ViewController class to start, which of its init methods to call with which
 * arguments, and optional runnables for after init and after the first load.
 * ViewControllerHelper.getIntent reads these package-private fields to build the launch intent.
 */
package com.altero.pugpig.app;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

public class ViewLauncher
{
  Class<? extends ViewController> cls;
  Method                          method;
  Object[]                        args;
  RunnableWith                    onInitRunnable;
  RunnableWith                    onLoadRunnable;

  /**
   * Matches methods by the "init" name prefix and by parameter count. Each non-null argument must
   * be assignable to its parameter type, while a null argument matches any type. When several
   * methods qualify, the first one in getDeclaredMethods order is used.
   */
  private ViewLauncher(Class<? extends ViewController> cls, Object[] args)
  {
    this.cls = cls;
    this.args = args;
    onInitRunnable = null;
    onLoadRunnable = null;
    method = null;

    // Pick the first declared init* method whose parameters accept the given arguments
    for (Method m : cls.getDeclaredMethods())
    {
      if (m.getName().startsWith("init"))
      {
        Class<?>[] parameterTypes = m.getParameterTypes();
        if (parameterTypes.length == args.length)
        {
          boolean found = true;
          for (int i=0; i<args.length; i++)
          {
            Object arg = args[i];
            if (arg != null && !parameterTypes[i].isAssignableFrom(arg.getClass()))
            {
              found = false;
              break;
            }
          }
          if (found)
          {
            method = m;
            // Allows Dispatch to invoke a non-public init method later in onCreate.
            method.setAccessible(true);
            break;
          }
        }
      }
    }
    if (method == null)
    {
      // With no match, the error is thrown here, before any intent is built.
      throw new NoSuchMethodError(Dispatch.describeMethod(cls, "init"));
    }
  }
  
  public static ViewLauncher launcherForClass(Class<? extends ViewController> cls, Object... args)
  {
    return new ViewLauncher(cls, args);
  }

  /**
   * Runs with the new activity in onCreate, right after its init method.
   */
  public ViewLauncher onInit(RunnableWith<? extends ViewController> onInitRunnable)
  {
    this.onInitRunnable = onInitRunnable;
    return this;
  }

  /**
   * Runs with the activity after viewDidLoad, in the first layout following creation.
   */
  public ViewLauncher onLoad(RunnableWith<? extends ViewController> onLoadRunnable)
  {
    this.onLoadRunnable = onLoadRunnable;
    return this;
  }
}
