/*
 * Generates, at GWT compile time, a class in the interface's package named after it plus
 * "_DynamicImpl". It has one method per overridable method of the interface, and each forwards a
 * key and all its arguments to DynamicTexts.text. generate returns the implementation's qualified
 * name even when it writes nothing, so a class written earlier is reused.
 */
package de.braretix.gwt.i18n.dynamic.rebind;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;

/**
 * Writes the client's implementation of a text interface (the GWT compiler runs it for the
 * interfaces that the module names): each method returns
 * {@code DynamicTexts.text("<interface>.<method>", <its arguments>)}.
 */
public class DynamicI18nGenerator extends Generator {

  @Override
  public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName)
      throws UnableToCompleteException {
    final JClassType type = context.getTypeOracle().findType(typeName);
    final String packageName = type.getPackage().getName();
    // Nested types keep dots in their name, so they are replaced: Outer.Texts becomes
    // Outer_Texts_DynamicImpl.
    final String implName = type.getName().replace('.', '_') + "_DynamicImpl";
    final PrintWriter printWriter = context.tryCreate(logger, packageName, implName);
    // tryCreate gives null when this class was already generated, so nothing is written twice.
    if (printWriter != null) {
      final ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, implName);
      factory.addImplementedInterface(type.getQualifiedSourceName());
      final SourceWriter writer = factory.createSourceWriter(context, printWriter);
      for (JMethod method : type.getOverridableMethods()) {
        final StringBuilder params = new StringBuilder();
        final StringBuilder args = new StringBuilder();
        for (JParameter param : method.getParameters()) {
          // Every parameter but the first gets a separator before it.
          params.append(params.length() == 0 ? "" : ", ").append(param.getType().getQualifiedSourceName())
              .append(' ').append(param.getName());
          // args always starts with a comma, because in the call it follows the key.
          args.append(", ").append(param.getName());
        }
        writer.println("public String " + method.getName() + "(" + params + ") {");
        // For Texts.greeting(String name) this writes: return
        // ...DynamicTexts.text("Texts.greeting", name); the key uses the simple name only.
        writer.println("  return de.braretix.gwt.i18n.dynamic.client.DynamicTexts.text(\""
            + type.getSimpleSourceName() + "." + method.getName() + "\"" + args + ");");
        writer.println("}");
      }
      // Without commit the generated class is not handed to the compiler.
      writer.commit(logger);
    }
    return packageName + "." + implName;
  }
}
