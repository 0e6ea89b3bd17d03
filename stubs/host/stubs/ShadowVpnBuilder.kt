/*
 * Stand-in for the TUN device (host side): a Robolectric shadow of VpnService.Builder, listed in
 * robolectric.properties. It records the addresses, routes and allowed and disallowed apps that
 * the service asks for, and establish() hands back a file descriptor.
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        /** The builder of the last established TUN. */
        @Volatile var last: ShadowVpnBuilder? = null
    }

    @RealObject lateinit var real: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val allowed = mutableListOf<String>()
    val disallowed = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    /**
     * The address is ignored, unlike Android's builder, which keeps it for the TUN.
     */
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { allowed += pkg }

    @Implementation
    fun addDisallowedApplication(pkg: String): VpnService.Builder = real.also { disallowed += pkg }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = this
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
