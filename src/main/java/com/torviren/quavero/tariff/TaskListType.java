package com.torviren.quavero.tariff;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Captures List<ModelTask> for Gson and also keeps a reference to the reading task.
 */
class TaskListType extends TypeToken<List<ModelTask>> {
    final ModelsReadingTask modelsReadingTask;

    TaskListType(ModelsReadingTask modelsReadingTask) {
        this.modelsReadingTask = modelsReadingTask;
    }
}
