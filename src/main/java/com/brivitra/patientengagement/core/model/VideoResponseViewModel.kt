/*
 * Serves the organization's video answer for a key through LiveData kept in companion maps, so
 * every instance shares one cache. The first getVideoResponse for a key creates the LiveData and,
 * unless the key is marked as played, starts a request that posts its result or null to it. Later
 * calls hand back that same LiveData. clearVideoResponse drops the entry so the next request loads
 * again, and markVideoAsPlayed affects only entries created after it.
 */
package com.brivitra.patientengagement.core.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the organization's video for a key (`<organization url>_2019/videos/getvideo`) once per process
 * and keeps the answer until it is cleared. A video marked as played is not loaded again.
 */
class VideoResponseViewModel : ViewModel() {
    /**
     * A key already marked as played gets a LiveData that never receives a value, so its observers
     * see nothing rather than null.
     */
    fun getVideoResponse(userContext: UserContext, videoKey: String): LiveData<VideoResponse?> =
        responses.getOrPut(videoKey) {
            MutableLiveData<VideoResponse?>().also { data ->
                if (videoKey !in playedVideos) {
                    load(userContext, videoKey, data)
                }
            }
        }

    private fun load(userContext: UserContext, videoKey: String, data: MutableLiveData<VideoResponse?>) {
        val service = WebService<VideoResponse>(true)
        service.setUrl("${userContext.organization?.url.orEmpty()}_2019/videos/getvideo")
        service.setUser(userContext.user)
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, VideoResponse::class.java))
        service.addParameter("VideoKey", videoKey)
        // postValue hands the value over to the main thread, so these callbacks may run on any
        // thread; a failure posts null.
        service.setOnCompleteListener { response -> data.postValue(response) }
            .setOnErrorListener { data.postValue(null) }
            .run()
    }

    companion object {
        private val responses = ConcurrentHashMap<String, MutableLiveData<VideoResponse?>>()
        private val playedVideos = ConcurrentHashMap.newKeySet<String>()

        /**
         * Observers of the removed LiveData keep it but get no further values from it.
         */
        fun clearVideoResponse(videoKey: String) {
            responses.remove(videoKey)
        }

        fun markVideoAsPlayed(videoKey: String) {
            playedVideos.add(videoKey)
        }
    }
}
