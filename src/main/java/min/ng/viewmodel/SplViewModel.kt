package min.ng.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Whether the splash screen still runs, so that a delayed ad load can tell. */
class SplViewModel : ViewModel() {
    private val running = MutableLiveData(true)

    fun isRunning(): LiveData<Boolean> = running

    fun stop() {
        running.value = false
    }
}
