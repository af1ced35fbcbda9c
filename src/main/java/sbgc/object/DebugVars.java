package sbgc.object;

import java.io.IOException;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import sbgc.service.SerialCommand;

import callalin.CallaLinApp;

public class DebugVars {
	
	private static DebugVar[] vars = null;
	private static HashMap<String, Integer> byName = new HashMap<String, Integer>();
	
	/**
	 * Variables and their names are built into tmp_vars and tmp_byName, so vars and byName keep
	 * their old values if reading fails, and a name missing from the new list is no longer found.
	 */
	public static void parseInfo(final SerialCommand cmd) throws IOException {
		int size = cmd.readByte();
		DebugVar[] tmp_vars = new DebugVar[size];
		HashMap<String, Integer> tmp_byName = new HashMap<String, Integer>();
		
		for (int i=0; i<size; i++) {
			DebugVar var = new DebugVar();
			
			var.name = cmd.readString();
			int type = cmd.readByte();
			var.type = type & DebugVar.VAR_TYPE_MASK;
			var.flags = type & DebugVar.VAR_FLAG_MASK;
			// E.g. type 0x24 gives VAR_TYPE_INT16 on axis 1.
			var.axis = ((type & DebugVar.VAR_FLAG_AXIS_MASK) >> 4) - 1; //0..2 for an axis, -1 if not set
			var.arr_size = cmd.readWordUnsigned();
			
			tmp_vars[i] = var;
			
			tmp_byName.put(var.name, i);
		}
		cmd.checkFinished();
		
		byName = tmp_byName;
		vars = tmp_vars;
		
		try {
			// Blocks until the GUI has added every variable, so this must not be called on the
			// event dispatch thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (DebugVar v : vars) {
						CallaLinApp.mainView.addDebugVar(v);
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads one value per variable, in the order of the last info packet; arr_size is not
	 * consulted. FLOAT values are truncated to int, and UINT32 values above Integer.MAX_VALUE
	 * become negative. Does nothing until info has arrived.
	 */
	public static void parse(SerialCommand cmd) throws IOException {
		if (vars != null) {
			for (DebugVar v : vars) {
				switch (v.type) {
					case DebugVar.VAR_TYPE_UINT8:
						v.value = cmd.readByte();
						break;
						
					case DebugVar.VAR_TYPE_INT8:
						v.value = cmd.readByteSigned();
						break;
						
					case DebugVar.VAR_TYPE_UINT16:
						v.value = cmd.readWordUnsigned();
						break;
						
					case DebugVar.VAR_TYPE_INT16:
						v.value = cmd.readWord();
						break;
						
					case DebugVar.VAR_TYPE_UINT32:
						v.value = (int)cmd.readDWordUnsigned();
						break;
						
					case DebugVar.VAR_TYPE_INT32:
						v.value = (int)cmd.readDWord();
						break;
						
					case DebugVar.VAR_TYPE_FLOAT:
						v.value = (int)cmd.readFloat();
						break;
						
					default:
						throw new IOException("Unsupported var type: "+v.type);
				}
			}
		}
	}
	
	public static boolean hasInfo() {
		return vars != null;
	}
	
	public static DebugVar[] getVars() {
		return vars;
	}
	
	public static void setVars(DebugVar[] _vars) {
		vars = _vars;
	}
	
	/**
	 * Returns a debug variable by its name, or null if it is not known
	 */
	public static DebugVar get(String name) {
		if (vars != null) {
			Integer i = byName.get(name);
			if (i != null && i < vars.length) return vars[i];
		} 
		return null;
	}
}
