/*
 * Declares the Retrofit calls a printer client makes: register, poll for a job, download its file,
 * then report it done or failed. Job calls carry the token as a query parameter, while
 * registration sends it in the JSON body.
 */
package dk.elvabex.pos.campsyssunmiprintconnect.network

import dk.elvabex.pos.campsyssunmiprintconnect.model.GenericResponse
import dk.elvabex.pos.campsyssunmiprintconnect.model.GetJobResponse
import dk.elvabex.pos.campsyssunmiprintconnect.model.RegisterPrinterRequest
import dk.elvabex.pos.campsyssunmiprintconnect.model.RegisterPrinterResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("print/api/register_printer.php")
    suspend fun registerPrinter(@Body request: RegisterPrinterRequest): Response<RegisterPrinterResponse>

    @GET("print/api/get_job.php")
    suspend fun getJob(@Query("token") token: String, @Query("printer_name") printerName: String): Response<GetJobResponse>

    /**
     * The body is left as a raw ResponseBody, so the file bytes skip the Gson converter.
     */
    @GET("print/api/download_job.php")
    suspend fun downloadJob(@Query("token") token: String, @Query("job_id") jobId: Int): Response<ResponseBody>

    @POST("print/api/job_done.php")
    suspend fun jobDone(@Query("token") token: String, @Query("job_id") jobId: Int): Response<GenericResponse>

    /**
     * Defaults to empty, so Retrofit still sends error= with no text.
     */
    @POST("print/api/job_error.php")
    suspend fun jobError(@Query("token") token: String, @Query("job_id") jobId: Int, @Query("error") error: String = ""): Response<GenericResponse>
}
