[
 {
  "title": "家計簿アプリ",
  "link": "http://ads.example/apps/kakeibo",
  "subtitle": "Google Play",
  "app_identifier": "com.example.kakeibo"
 },
 {
  "title": "天気予報アプリ",
  "link": "http://ads.example/apps/weather",
  "subtitle": "Google Play",
  "app_identifier": "com.example.weather"
 }
]
