// The compiled Kotlin module, copied into miniprogram/libs by syncMiniApp.
const kotlin = require('../../libs/__MINIAPP_MODULE__.js')

Page({
  data: {
    exports: Object.keys(kotlin).join(', ')
  }
})
