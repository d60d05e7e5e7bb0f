# Binds the inbox WinUSB driver to the USB device with the given hardware id, so that
# openFPGALoader can reach the JTAG adapter. CYSARA Coder (core/WinUsbDriver.kt) runs it
# elevated and hidden, reads the log back afterwards and maps the exit code:
# 0 = done, 3010 = done with a reboot pending, anything else = failed.
param(
    [Parameter(Mandatory = $true)][string] $HardwareId,
    [Parameter(Mandatory = $true)][string] $LogPath
)

$ErrorActionPreference = 'Stop'

function Write-Log([string] $text) {
    Add-Content -LiteralPath $LogPath -Value $text -Encoding UTF8
}

try {
    Write-Log "Installing WinUSB for $HardwareId"

    # The driver package goes into its own folder next to the log, so the catalog covers
    # only the INF.
    $package = Join-Path (Split-Path -Parent $LogPath) 'driver'
    New-Item -ItemType Directory -Force -Path $package | Out-Null
    $inf = Join-Path $package 'cysara_winusb.inf'
    $cat = Join-Path $package 'cysara_winusb.cat'
    $interfaceGuid = [guid]::NewGuid().ToString('B')
    $date = (Get-Date).ToString('MM/dd/yyyy')

    # An INF that takes the inbox winusb.inf for this one hardware id.
    $infText = @"
[Version]
Signature = "`$Windows NT`$"
Class = USBDevice
ClassGuid = {88BAE032-5A81-49f0-BC3D-A4FF138216D6}
Provider = %Provider%
CatalogFile = cysara_winusb.cat
DriverVer = $date,1.0.0.0

[Manufacturer]
%Provider% = Devices, NTamd64, NTx86, NTarm64

[Devices.NTamd64]
%DeviceName% = Install, $HardwareId

[Devices.NTx86]
%DeviceName% = Install, $HardwareId

[Devices.NTarm64]
%DeviceName% = Install, $HardwareId

[Install]
Include = winusb.inf
Needs = WINUSB.NT

[Install.Services]
Include = winusb.inf
Needs = WINUSB.NT.Services

[Install.HW]
AddReg = Install.AddReg

[Install.AddReg]
HKR,,DeviceInterfaceGUIDs,0x10000,"$interfaceGuid"

[Strings]
Provider = "CYSARA Coder"
DeviceName = "CYSARA JTAG (WinUSB)"
"@
    Set-Content -LiteralPath $inf -Value $infText -Encoding Unicode
    Write-Log "Driver package: $inf"

    # Windows installs only signed packages: sign the catalog with a certificate made here,
    # trusted on this machine, whose private key is deleted right after signing.
    New-FileCatalog -Path $package -CatalogFilePath $cat -CatalogVersion 2 | Out-Null
    $cert = New-SelfSignedCertificate -Type CodeSigningCert -Subject 'CN=CYSARA Coder WinUSB' `
        -CertStoreLocation Cert:\LocalMachine\My -NotAfter (Get-Date).AddYears(20)
    foreach ($storeName in 'Root', 'TrustedPublisher') {
        $store = New-Object System.Security.Cryptography.X509Certificates.X509Store($storeName, 'LocalMachine')
        $store.Open('ReadWrite')
        $store.Add((New-Object System.Security.Cryptography.X509Certificates.X509Certificate2 -ArgumentList (, $cert.RawData)))
        $store.Close()
    }
    $signature = Set-AuthenticodeSignature -FilePath $cat -Certificate $cert -HashAlgorithm SHA256
    Remove-Item -LiteralPath "Cert:\LocalMachine\My\$($cert.Thumbprint)" -DeleteKey
    if ($signature.Status -ne 'Valid') {
        throw "Signing the catalog failed: $($signature.StatusMessage)"
    }
    Write-Log "Catalog signed by $($cert.Subject) ($($cert.Thumbprint))"

    # Forces the package onto every connected device with this hardware id, replacing the
    # driver it has now.
    Add-Type -Namespace Cysara -Name NewDev -MemberDefinition @'
[DllImport("newdev.dll", CharSet = CharSet.Unicode, SetLastError = true)]
public static extern bool UpdateDriverForPlugAndPlayDevices(IntPtr hwndParent, string hardwareId, string fullInfPath, uint installFlags, out bool rebootRequired);
'@
    $INSTALLFLAG_FORCE = 1
    $reboot = $false
    if (-not [Cysara.NewDev]::UpdateDriverForPlugAndPlayDevices([IntPtr]::Zero, $HardwareId, $inf, $INSTALLFLAG_FORCE, [ref] $reboot)) {
        $code = [Runtime.InteropServices.Marshal]::GetLastWin32Error()
        $text = (New-Object System.ComponentModel.Win32Exception($code)).Message
        Write-Log ("Driver install failed: {0} (0x{1:X8}). Is the adapter plugged in?" -f $text, $code)
        exit 1
    }

    if ($reboot) {
        Write-Log 'WinUSB installed; Windows asks for a restart.'
        exit 3010
    }
    Write-Log 'WinUSB installed.'
    exit 0
} catch {
    try { Write-Log "Error: $($_.Exception.Message)" } catch { }
    exit 1
}
