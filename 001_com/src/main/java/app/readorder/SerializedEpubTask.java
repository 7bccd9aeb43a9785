/*
 * Base for the read-order tasks. Each subclass supplies a task key and a book id, and this class
 * logs every lifecycle step and every finish with that key. failWithReason ends a task with a JSON
 * description of the failure.
 */
package app.readorder;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import observer.Task;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SerializedEpubTask extends Task {

	public SerializedEpubTask() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to cloneTask, which uses super.clone(), so fields of the copy refer to the
		// same objects, all but its observer lists, which Task.clone makes anew and empty.
		return cloneTask();
	}
	
	protected abstract String taskKey();
	protected abstract int getBookId();
	
	protected void failWithReason(Object error) {
		// markFinished comes before finish here, the same order DrmTokenTask.fail and
		// FeeTask.succeed use.
		markFinished();
		JSONObject json = new JSONObject();
		try {
			// Builds {"task":"DrmTokenTask@1a2b3c","taskKey":...,"reason":error}. A null error
			// leaves out "reason", because JSONObject.put with a null value removes the key.
			json.put("task", toString());
			json.put("taskKey", taskKey());
			json.put("reason", error);
		} catch (JSONException e) {
			LOG.e(e);
		}
		finish(false, json);
	}
	
	@Override
	public void finish(boolean result, Object error) {		
		super.finish(result, error);
		if (result) {
			LOG.D("SERIALIZEDEPUB", "finish task " + toString()+" success ,taskKey="+taskKey());
		} else {
			LOG.E("SERIALIZEDEPUB", "finish task " + toString()+" fail ,taskKey="+taskKey());
		}
	}
	
	@Override
	public void setRunning() {
		super.setRunning();
		LOG.D("SERIALIZEDEPUB", "execute task " + toString() + ", taskKey=" + taskKey());
	}
	
	@Override
	public void setFinished() {
		super.setFinished();
		LOG.E("SERIALIZEDEPUB", "cancel task " + toString() + ", taskKey=" + taskKey());
	}
	
	@Override
	public void setPaused() {
		super.setPaused();
		LOG.E("SERIALIZEDEPUB", "pause task " + toString()+" ,taskKey="+taskKey());
	}
	
	@Override
	public void resume() {
		super.resume();
		LOG.D("SERIALIZEDEPUB", "resume task " + toString()+" ,taskKey="+taskKey());
	}
	
	@Override
	public String toString() {
		// Combines the simple class name with the hex hash code, e.g. "FeeTask@1b2c3d"; every log
		// line here uses it.
		return getClass().getSimpleName() +"@"+Integer.toHexString(hashCode());
	}
	
	public SerializedEpubTask cloneTask() throws CloneNotSupportedException {
		return (SerializedEpubTask) super.clone();
	}
	
}
