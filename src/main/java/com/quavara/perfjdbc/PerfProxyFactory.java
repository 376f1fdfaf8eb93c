package com.quavara.perfjdbc;

import com.quavara.perfjdbc.io.PerfInputStream;
import com.quavara.perfjdbc.io.PerfOutputStream;
import com.quavara.perfjdbc.io.PerfReader;
import com.quavara.perfjdbc.io.PerfWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Used to construct the dynamic proxies that wrap the actual jdbc components.
 */
public class PerfProxyFactory {

   /**
    * Wrap the given {@code target} with an instance of a dynamic proxy for the given {@code type}.
    * @param <T> - the return type
    * @param type - the class of the object type to return
    * @param target - the object to wrap
    * @return a wrapper of {@code target} to provide a level of indirection for wrapping calls with a stop watch.
    */
   public static <T> T createProxy(Class<T> type, T target) {
      // Callers pass the declared interface, not target.getClass(), so the proxy implements
      // exactly that type and nothing more.
      return createProxyInternal(type, target);
   }

   static class PerfInvocationHandler implements InvocationHandler {

      private Object target;

      public PerfInvocationHandler(Object target) {
         this.target = target;
      }

      /**
       * Each call through a proxy adds its own start/stop pair to the calling thread's StopWatch.
       * A wrapped call that re-enters another proxy on the same thread makes start() throw
       * "already started".
       */
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         Object retValue;
         StopWatch.start();
         try {
            retValue = method.invoke(target, args);
         } catch (InvocationTargetException iee) {
            // Unwraps the reflection wrapper so callers see the same SQLException or runtime
            // exception the target threw.
            throw iee.getTargetException();
         } finally {
            StopWatch.stop();
         }
         // Uses the declared return type, so a Statement from a Connection or a ResultSet from a
         // Statement is wrapped in turn. Time spent after stop() is not counted.
         return createProxyInternal(method.getReturnType(), retValue);
      }
   }

   /**
    * Keyed weakly by interface class, so entries do not keep an unloaded driver's classes alive.
    * Every read holds the map's lock, as a WeakHashMap get also removes cleared entries. A miss is
    * re-checked under the same lock.
    */
   private static Map<Class<?>, Constructor<?>> proxyConstructorCache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Constructor<?>>(64));

   @SuppressWarnings("unchecked")
   private static <T> T createProxyInternal(Class<T> type, Object target) {
      T proxy = (T) target;

      // Null passes through unchanged, and anything already a PerfProxy is returned as is, so it
      // is never wrapped twice.
      if (target != null && !(target instanceof PerfProxy)) {
         if (isJdbcInterface(type)) {
            proxy = createProxyForInterface(type, target);
         } else if (type == InputStream.class) {
            proxy = (T) new PerfInputStream((InputStream) target);
         } else if (type == OutputStream.class) {
            proxy = (T) new PerfOutputStream((OutputStream) target);
         } else if (type == Reader.class) {
            proxy = (T) new PerfReader((Reader) target);
         } else if (type == Writer.class) {
            proxy = (T) new PerfWriter((Writer) target);
         }
      }
      return proxy;
   }

   @SuppressWarnings("unchecked")
   private static <T> T createProxyForInterface(Class<T> type, Object target) {
      try {
         Constructor<?> proxyConstructor = proxyConstructorCache.get(type);
         if (proxyConstructor == null) {
            synchronized (proxyConstructorCache) {
               proxyConstructor = proxyConstructorCache.get(type);
               if (proxyConstructor == null) {
                  // The proxy also implements PerfProxy so the check in createProxyInternal
                  // recognises it later. It uses this class's loader, so the type must be visible
                  // from it.
                  proxyConstructor = Proxy.getProxyClass(PerfProxyFactory.class.getClassLoader(), type, PerfProxy.class).getConstructor(
                        InvocationHandler.class);
                  proxyConstructorCache.put(type, proxyConstructor);
               }
            }
         }
         return (T) proxyConstructor.newInstance(new PerfInvocationHandler(target));
      } catch (RuntimeException re) {
         // Runtime exceptions are rethrown as they are. Checked reflection failures are wrapped so
         // the method needs no throws clause.
         throw re;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static boolean isJdbcInterface(Class<?> type) {
      // Only interfaces under java.sql or javax.sql get a dynamic proxy. Any other interface is
      // returned unwrapped.
      return type.isInterface() && (type.getPackage().getName().startsWith("java.sql") || type.getPackage().getName().startsWith("javax.sql"));
   }

   /**
    * Prevent instantiation.
    */
   private PerfProxyFactory() {
      super();
   }
}
