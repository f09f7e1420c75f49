/*
 * Runs HeadlessApplet without a browser. The name=value arguments become a parameter map, and host
 * gives the applet a proxy that answers both as its stub and as its context. init and start run
 * before standard input is read. Each input line names a public method and its arguments, which
 * main finds by reflection, invokes and reports. At end of input the applet is stopped and
 * destroyed.
 */
package com.dalmelin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Does a page's part for HeadlessApplet: hosts it with the parameters given as name=value
 * arguments, then calls one public method a line from standard input, e.g. "setVolume 50", and
 * prints what it returns.
 */
public final class HeadlessPage
{
  public static void main(String[] args) throws Exception
  {
    final Map parameters = new HashMap();
    for (int i = 0; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      // Keys are lowercased here and again in getParameter, so names match in any case. The value
      // is everything after the first '=', so "a=b=c" gives key "a" and value "b=c".
      parameters.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
    }
    // Without a codebase argument, the current directory as a file URL is the code base.
    URL codeBase = parameters.containsKey("codebase")
      ? new URL((String) parameters.get("codebase")) : new File(".").toURI().toURL();
    HeadlessApplet applet = new HeadlessApplet();
    host(applet, parameters, codeBase);
    applet.init();
    applet.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null)
    {
      String[] call = line.trim().split("\\s+");
      // A blank line trims to "", and splitting that gives one empty word, so the line is skipped.
      if (call[0].equals("")) { continue; }
      // Arguments stay Strings. A method matches by name and argument count alone, and when
      // several match, the last in getMethods order is used.
      Object[] values = new Object[call.length - 1];
      System.arraycopy(call, 1, values, 0, values.length);
      Method found = null;
      Method[] methods = HeadlessApplet.class.getMethods();
      for (int i = 0; i < methods.length; i++)
      {
        if (methods[i].getName().equals(call[0]) && methods[i].getParameterTypes().length == values.length)
        {
          found = methods[i];
        }
      }
      try
      {
        // When nothing matched, found is null and this throws NullPointerException, which the
        // catch prints as "no such method". Other failures print the cause, which for
        // InvocationTargetException is the method's own exception.
        Object result = found.invoke(applet, values);
        System.out.println(call[0] + " -> " + (found.getReturnType() == void.class ? "done" : result));
      }
      catch (Exception e)
      {
        System.out.println(call[0] + " failed: " + (found == null ? "no such method" : e.getCause()));
      }
    }
    applet.stop();
    applet.destroy();
  }

  /**
   * Gives an applet the stub and context a page gives it: the parameters, the code base, and a
   * status line that prints.
   */
  public static void host(java.applet.Applet applet, final Map parameters, final URL codeBase)
  {
    InvocationHandler page = new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] a)
      {
        String name = method.getName();
        // The name is lowercased before lookup, so a map passed to host from elsewhere needs
        // lowercase keys.
        if (name.equals("getParameter")) { return parameters.get(((String) a[0]).toLowerCase()); }
        if (name.equals("getCodeBase") || name.equals("getDocumentBase")) { return codeBase; }
        if (name.equals("isActive")) { return Boolean.TRUE; }
        // The proxy also implements AppletContext, so it serves as its own context, and showStatus
        // on that context reaches this handler.
        if (name.equals("getAppletContext")) { return proxy; }
        if (name.equals("showStatus")) { System.out.println("status: " + a[0]); }
        return null;
      }
    };
    applet.setStub((java.applet.AppletStub) Proxy.newProxyInstance(HeadlessPage.class.getClassLoader(),
      new Class[] { java.applet.AppletStub.class, java.applet.AppletContext.class }, page));
  }
}
