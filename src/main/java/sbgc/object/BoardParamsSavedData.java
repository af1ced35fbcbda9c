/*
 * Keeps board parameters saved to an XML file through XStream aliases and merges them back into
 * the live parameters. The constructor stores either one profile or the whole profile array. join
 * rebuilds the profile array from that and then runs validate against the current parameters, so
 * values whose class no longer matches take the current ones.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

@XStreamAlias("saved-configuration")
public class BoardParamsSavedData {
	
	static final Logger logger = Logger.getLogger(BoardParamsSavedData.class.getName());
	
	@XStreamAlias("board-params") public BoardParams params = null;
	@XStreamAlias("profile") public BoardProfile profile = null;
	@XStreamAlias("all-profiles") public BoardProfile[] profiles = null;
	
	public Integer firmwareVer = null;
	
	/**
	 * A non-negative profile_idx keeps only that profile, so join later replaces just one slot; a
	 * negative one keeps every profile.
	 */
	public BoardParamsSavedData(BoardParams params, int profile_idx, BoardInfo info) {
		
		this.params = params;
		if (profile_idx >= 0) {
			profile = params.profiles[profile_idx];
		} else {
			profiles = params.profiles;
		}
		if (info != null) firmwareVer = info.frwVer;
	}
	
	public BoardParams join(BoardParams current, int currentProfile) throws Exception {
			
		BoardInfo info = BoardInfo.getBoardInfo();
		
		try {
		
			params.curProfile = currentProfile;
			// Rejects an index past the current array: with 3 profiles, currentProfile 3 gives 3 <
			// 4 and throws; this message, like every other failure here, is rewrapped by the catch
			// below.
			if (current.profiles.length < currentProfile+1)
				throw new Exception("Current board params implementation does not support more than "+current.profiles.length+" profiles!");
			
			if (profiles != null) {
				params.profiles = profiles;
				
			} else {
				if (profile == null) 
					throw new Exception("File contains no profile data!");
				
				// The new array holds the current profile objects themselves, not copies; e.g.
				// with 3 profiles and currentProfile 1 it becomes [current 0, loaded, current 2].
				params.profiles = new BoardProfile[current.profiles.length];
				for (int i=0; i<current.profiles.length; i++) {
					params.profiles[i] = current.profiles[i];
				}
				params.profiles[currentProfile] = profile;
			}
			
			params = (BoardParams) validate(params, current);
			
			if (firmwareVer != null && info != null && info.frwVer > 0) {
				//
				// Do some version dependent stuff here
				//
			}
			
			return params;
			
		} catch (Exception e) {
			throw new Exception("Error applying loaded params: "+e.toString());
		}
	}
	
	/**
	 * Recursively checks the loaded object against the reference one; on class mismatch the reference value is used.
	 * @param new_obj - object to be validated 
	 * @param ref_obj - the same object but from current GUI version
	 * @return - the validated object
	 * @throws Exception
	 */
	static Object validate(Object new_obj, Object ref_obj) throws Exception {
		// If either side is null the loaded value is returned as is; a same-class value with no
		// public non-static, non-final fields, such as an Integer read from an int field, is kept
		// as loaded too.
		Object loaded_obj = new_obj;
		if (new_obj != null && ref_obj != null) {
			if (!new_obj.getClass().equals(ref_obj.getClass())) {
				logger.warning("Class mismatch: "+new_obj.getClass().getName()+" over "+ref_obj.getClass().getName());
				new_obj = ref_obj;
			} else {
				if (ref_obj.getClass().isArray()) {
					// The result is the reference array object, filled in place: loaded length 2
					// against reference length 3 overwrites slots 0 and 1 and leaves slot 2 at its
					// reference value, and extra loaded elements are dropped.
					new_obj = ref_obj;
					for (int i=0; i<Math.min(Array.getLength(ref_obj), Array.getLength(loaded_obj)); i++) {
						Array.set(new_obj, i, validate(Array.get(loaded_obj, i), Array.get(ref_obj, i)));
					}
				} else {
					if (!ref_obj.getClass().isAssignableFrom(Number.class) && !ref_obj.getClass().isAssignableFrom(String.class)) {
						for (Field f: ref_obj.getClass().getFields()) {
							if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
								f.set(new_obj, validate(f.get(new_obj), f.get(ref_obj)));
						}
					}
				}
			}
		}
		return new_obj;
	}
	
}
