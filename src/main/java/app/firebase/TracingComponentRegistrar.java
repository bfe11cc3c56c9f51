package app.firebase;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import z3.e_2;
import z3.j_2;

public class TracingComponentRegistrar implements j_2 {
  /**
   * Wraps one component's factory call in a named trace section; the finally block ends the
   * section even when the factory throws, so sections never stay open.
   */
  private static Object runWithTrace(String name, z3.c_2 component, e_2 container) {
    try {
      CacheLoader.beginSection(name);
      return component.h().a(container);
    } finally {
      CacheLoader.endSection();
    }
  }

  @Override
  public List a(ComponentRegistrar componentRegistrar) {
    ArrayList arrayList = new ArrayList();
    // Components without a name pass through unchanged, so the returned list always has the same
    // size and order as the registrar's list.
    for (z3.c_2 component : (List<z3.c_2>) componentRegistrar.getComponents()) {
      String name = component.i();
      if (name != null) {
        // The lambda captures this copy, because the loop variable is reassigned on the next line
        // and a lambda cannot capture a reassigned variable.
        z3.c_2 original = component;
        // Named components get a factory that runs inside a trace section.
        component = component.t(container -> runWithTrace(name, original, container));
      }
      arrayList.add(component);
    }
    return arrayList;
  }
}
