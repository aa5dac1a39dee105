package com.calroren.rsxtream.device

import java.util.concurrent.CancellationException

// Remote-command delivery loop. Every run is recorded in the journal before it
// is started, execution happens only after the start acknowledgement allows it,
// and not-found/conflict answers drop the command.
class DeviceCommandRunner(
    private val device: DeviceClient,
    private val journal: CommandJournal,
    private val completed: suspend (DeviceCommand, CommandOutcome) -> Unit = { _, _ -> },
    private val newId: () -> String,
) {
    suspend fun drain(execute: suspend (DeviceCommand) -> CommandOutcome) {
        for (command in device.commands().items) {
            // Only commands with a device record id are handled.
            if (!isDeviceRecordId(command.id)) continue
            try {
                process(command, execute)
            } catch (failure: ApiFailure) {
                // Any other status ends the whole drain, leaving the remaining commands
                // unprocessed.
                if (failure.status != 404 && failure.status != 409) throw failure
                // Not found or conflict: drop the journal entry and continue
                // with the rest of the list.
                journal.remove(command.id)
            }
        }
    }

    private suspend fun process(
        command: DeviceCommand,
        execute: suspend (DeviceCommand) -> CommandOutcome,
    ) {
        // The journal is read first so that a run saved earlier can be resumed.
        val saved = journal.read(command.id)

        if (command.state == "RUNNING") {
            // Resume an interrupted execution only when the saved run has the
            // same execution id.
            if (saved != null && saved.executionId == command.executionId) {
                // A saved run without an outcome was interrupted during execution, so it is
                // reported as failed rather than run twice.
                finish(command, saved, saved.outcome ?: CommandOutcome.failed("INTERNAL"))
            }
            return
        }
        if (command.state != "QUEUED" && command.state != "DELIVERED") return

        if (device.acknowledge(command.id).state != "DELIVERED") return

        // Recorded before the start acknowledgement is sent.
        val run = saved ?: CommandRun(newId(), command.expiresAt).also {
            journal.write(command.id, it)
        }
        // A reused saved run sends its earlier execution id again.
        val consent = device.acknowledge(command.id, run.executionId)
        // When execution is refused, the journal entry is kept.
        if (!consent.shouldExecute) return

        val outcome = try {
            execute(command)
        } catch (e: CancellationException) {
            throw e
        } catch (failure: NetworkFailure) {
            CommandOutcome.failed("NETWORK")
        } catch (failure: ApiFailure) {
            CommandOutcome.failed(if (failure.status in listOf(401, 403)) "ACCESS_DENIED" else "NETWORK")
        } catch (anything: Exception) {
            CommandOutcome.failed("INTERNAL")
        }
        finish(command, run, outcome)
    }

    private suspend fun finish(command: DeviceCommand, run: CommandRun, outcome: CommandOutcome) {
        // The outcome is saved before reporting. If report fails, a later drain sees RUNNING with
        // the same execution id and reports this outcome instead of executing again.
        journal.write(command.id, CommandRun(run.executionId, run.expiresAt, outcome))
        device.report(command.id, run.executionId, outcome)
        // The journal entry is removed only after the outcome has been reported.
        journal.remove(command.id)
        completed(command, outcome)
    }
}
