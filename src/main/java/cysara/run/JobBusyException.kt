package cysara.run

import cysara.CysaraBundle

/** "Another Cysara job is already running". */
class JobBusyException : IllegalStateException(CysaraBundle.message("job.busy"))
