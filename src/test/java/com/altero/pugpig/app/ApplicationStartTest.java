/*
 * Checks under Robolectric that the application class from the manifest is the one started, that
 * it exposes a context and an AppDelegate, and that the static delegate field and its accessor
 * hold the same object.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.altero.pugpig.products.AppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest
{
  @Test
  public void manifestApplicationStartsWithContextAndDelegate()
  {
    Object app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof Application);
    assertNotNull(Application.context());
    assertTrue(Application.delegate() instanceof AppDelegate);
    assertSame(Application.delegate, Application.delegate());
  }
}
