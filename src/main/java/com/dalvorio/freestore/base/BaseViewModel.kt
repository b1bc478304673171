/*
 * Gives subclass view models two observable fields: an error message and a completion flag.
 */
package com.dalvorio.freestore.base

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    val errorMessage = MutableLiveData<String>()
    val isComplete = MutableLiveData<Boolean>()
    @JvmName("isCompleteKt") fun isComplete() = isComplete
}
