/*
 * Stand-in for the web page that hosts ZFApplet: it creates the applet, calls init(), then calls
 * each public ZFApplet method named on its command line, one argument a call: the method's name,
 * then its parameters separated by spaces (String, or true/false for boolean). It prints
 * "Name: result" for each. It needs a display: xvfb-run -a java ...
 */
package simulator;

import java.lang.reflect.Method;
import java.util.Arrays;

import jalderio.jio.webcomponents.ZFApplet;

public class AppletPage {

	public static void main(String[] args) throws Exception {
		ZFApplet applet = new ZFApplet();
		applet.init();
		for (String call : args) {
			String[] words = call.trim().split(" +");
			String[] params = Arrays.copyOfRange(words, 1, words.length);
			System.out.println(words[0] + ": " + call(applet, words[0], params));
		}
	}

	private static Object call(ZFApplet applet, String name, String[] params) throws Exception {
		for (Method method : ZFApplet.class.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != params.length)
				continue;
			Object[] values = new Object[params.length];
			for (int i = 0; i < params.length; i++)
				values[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(params[i]) : params[i];
			return method.invoke(applet, values);
		}
		throw new NoSuchMethodException(name + " with " + params.length + " parameters");
	}
}
