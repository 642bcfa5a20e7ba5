package com.torviren.quavero.tariff;

import com.torviren.quavero.tariff.TariffData.LoadModelsTask;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Captures List<LoadModelsTask.Task> for Gson and also keeps a reference to the reading task.
 */
class TaskListType extends TypeToken<List<LoadModelsTask.Task>> {
    final ModelsReadingTask modelsReadingTask;

    TaskListType(ModelsReadingTask modelsReadingTask) {
        this.modelsReadingTask = modelsReadingTask;
    }
}
