package de.mivano.mpd

// Mark the module as missing (only once).
internal class MissingModuleAdder(private val vm: AppViewModel, private val key: String) {
  operator fun invoke() {
    // Checking first keeps each key in the list at most once.
    if (key !in vm.missingModules) vm.missingModules.add(key)
  }
}
